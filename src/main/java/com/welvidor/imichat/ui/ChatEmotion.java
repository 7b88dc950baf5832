package com.welvidor.imichat.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.welvidor.imichat.R;

/**
 * The chat emoticons: EMO_SYMBOLS[i] is the text that stands in a message for the image
 * EMO_IMAGES[i]. Each symbol ends with a non-letter, so typing a letter never completes one.
 */
public class ChatEmotion {

	public static final String[] EMO_SYMBOLS = {
		"[angry]", "[panic]", "[apathy]", "[applause]", "[surprised]", "[agony]", "[cry]",
		"[frustrated]", "[embarassed]", "[kiss]", "[laugh]", "[pity]", "[mischief]",
		"[drooling]", "[shy]", "[smile]", "[depressed]", "[sweating]", "[chuckle]", "[yawn]",
		"[bye]", "[like]", "[victory]", "[present]", "[rice]", "[moon]", "[sun]" };

	public static final int[] EMO_IMAGES = {
		R.drawable.emo_000_angry, R.drawable.emo_001_panic, R.drawable.emo_002_apathy,
		R.drawable.emo_003_applause, R.drawable.emo_004_surprised, R.drawable.emo_005_agony,
		R.drawable.emo_006_cry, R.drawable.emo_007_frustrated, R.drawable.emo_008_embarassed,
		R.drawable.emo_009_kiss, R.drawable.emo_010_laugh, R.drawable.emo_011_pity,
		R.drawable.emo_012_mischief, R.drawable.emo_013_drooling, R.drawable.emo_014_shy,
		R.drawable.emo_015_smile, R.drawable.emo_016_depressed, R.drawable.emo_017_sweating,
		R.drawable.emo_018_chuckle, R.drawable.emo_019_yawn, R.drawable.emo_020_bye,
		R.drawable.emo_021_like, R.drawable.emo_022_victory, R.drawable.emo_023_present,
		R.drawable.emo_024_rice, R.drawable.emo_025_moon, R.drawable.emo_026_sun };

	/** Returns the text with each emoticon symbol in it shown as its image. */
	public static SpannableString string2Symbol(Context context, String text) {
		SpannableString ss = new SpannableString(text);
		for (int i = 0; i < EMO_SYMBOLS.length; i++) {
			String symbol = EMO_SYMBOLS[i];
			int start = text.indexOf(symbol);
			while (start >= 0) {
				int end = start + symbol.length();
				ss.setSpan(new ImageSpan(context, EMO_IMAGES[i]), start, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				start = text.indexOf(symbol, end);
			}
		}
		return ss;
	}
}
