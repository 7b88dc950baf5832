/*
 * Orders chat messages by timestamp string, breaking ties by ascending message id.
 */
package com.welvidor.imichat.util;

import com.welvidor.imichat.entity.ChatMessage;

import java.util.Comparator;

public class TimeComparator implements Comparator<ChatMessage>
{

    @Override
    public int compare(ChatMessage chatMessage, ChatMessage anotherChatMessage)
    {
        String timestamp = chatMessage.getTimestamp();
        String timestampAnother = anotherChatMessage.getTimestamp();

        int id = chatMessage.getMsgid();
        int idOther = anotherChatMessage.getMsgid();
        
        // Plain String comparison, so the order is chronological only when timestamps share one
        // fixed-width layout.
        int result = timestamp.compareTo(timestampAnother);
        if (result == 0) {
        	result = Integer.valueOf(id).compareTo(Integer.valueOf(idOther));
        }

        return result;
    }
}
