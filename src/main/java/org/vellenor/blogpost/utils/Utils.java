/*
 * Builds localized blog-post share text from string resources, and escapes HTML special
 * characters. The text has a title naming a picture or a movie, optional expiry and view-limit
 * lines, and a link line whose template depends on the share type. makeBody joins makeTitle with
 * makeBodyNoTitle. makeBodyVK keeps the title and the optional lines but leaves out the link line.
 */
package org.vellenor.blogpost.utils;

import android.content.Context;

import org.vellenor.R;

public class Utils {
	
	public static final String TAG = Utils.class.getSimpleName();
    
	/**
	 * Any shareType other than SHARE_MOVIE, including unknown codes, gets the picture label.
	 */
	public static String makeTitle(Context context, int shareType) {
		String typeStr;
        if (shareType == Consts.SHARE_MOVIE) {
            typeStr = context.getResources().getString(R.string.label_movie);
        } else {
            typeStr = context.getResources().getString(R.string.label_picture);
        }

		return context.getResources().getString(R.string.label_text_blog_post_body1_t, typeStr);
	}

	public static String makeBody(Context context, int shareType, String shareURL, String viewLimit, String ExpireString) {
		// The two parts are joined with no separator. The second part always begins with a
		// newline, so the title ends up alone on the first line.
		String body = makeTitle(context, shareType) + makeBodyNoTitle(context, shareType, shareURL, viewLimit, ExpireString);
		
		return body;
	}

	public static String makeBodyNoTitle(Context context, int shareType, String shareURL, String viewLimit, String ExpireString) {
		
		String body2 = "";
		String body3 = "";
		
		StringBuilder param = new StringBuilder();
		

		// An empty expiry string drops the expiry line, and a null one throws here.
		if (!ExpireString.isEmpty()) {
			body2 = context.getResources().getString(R.string.label_text_blog_post_body2_t, ExpireString);
		}
		
		// viewLimit must be a decimal integer string, and non-numeric text throws
		// NumberFormatException. A value of "0" drops the line. The original string, not the
		// parsed number, goes into the template.
		if (Integer.parseInt(viewLimit) != 0) {
			body3 = context.getResources().getString(R.string.label_text_blog_post_body3_t, viewLimit);
		}

		String body4 = "";
        if (shareType == Consts.SHARE_MOVIE) {
		    body4 = context.getResources().getString(R.string.label_text_blog_post_body4_2_t, shareURL);
        } else {
            body4 = context.getResources().getString(R.string.label_text_blog_post_body4_1_t, shareURL);
        }

		// Each present line is preceded by a newline. For example, with an empty expiry and limit
		// "0", the result is just a newline and the link line.
		if (!body2.isEmpty()) {
			param.append("\n");
			param.append(body2);
		}
		if (!body3.isEmpty()) {
			param.append("\n");
			param.append(body3);
		}
		
		param.append("\n");
		param.append(body4);
		
		return param.toString();
	}

    public static String makeBodyVK(Context context, int shareType, String shareURL, String viewLimit, String ExpireString) {

        String body2 = "";
        String body3 = "";

        StringBuilder param = new StringBuilder();

        // The title starts the builder, so the optional lines follow it directly after their
        // newlines.
        param.append(makeTitle(context, shareType));

        if (!ExpireString.isEmpty()) {
            body2 = context.getResources().getString(R.string.label_text_blog_post_body2_t, ExpireString);
        }

        if (Integer.parseInt(viewLimit) != 0) {
            body3 = context.getResources().getString(R.string.label_text_blog_post_body3_t, viewLimit);
        }

        if (!body2.isEmpty()) {
            param.append("\n");
            param.append(body2);
        }
        if (!body3.isEmpty()) {
            param.append("\n");
            param.append(body3);
        }

        return param.toString();
    }

	/**
	 * HTML の特殊文字（", <, >, &, '）を文字参照にエスケープする。
	 * A `"` before replacement.
	 * A `&quot;` after replacement.

	 * @param data エスケープする文字列
	 * @return エスケープ後の文字列
	 */
	public static String toHtmlString(String data) {

		Character ch;
		String s = "";

		for (int i = 0; i < data.length(); i++) {
			ch = new Character(data.charAt(i));
			
			switch(ch) {
				case '"':
					s = s.concat("&quot;");	// U+0022	 A->`"` B->`&quot;`
					break;
					
				case '<':
					s = s.concat("&lt;");	// U+003C	 A->`<` B->`&lt;`
					break;
	
				case '>':
					s = s.concat("&gt;");	// U+003E   A->`>` B->`&gt;`
					break;
				
				case '&':
					// Every '&' is escaped, so already-escaped input like "&lt;" becomes
					// "&amp;lt;".
					s = s.concat("&amp;");	// U+0026	 A->`&` B->`&amp;`
					break;
				
				case '\'':
					s = s.concat("&#39;");	// U+0027   A->`'` B->`&#39;`
					break;

				// All other chars, non-ASCII ones included, are copied unchanged, so "a<b" becomes
				// "a&lt;b".
				default:
					s = s.concat(ch.toString());
					break;
			} 
				
		}
		return s;
	}
}
