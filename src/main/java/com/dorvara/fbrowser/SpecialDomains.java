/*
 * Static helpers that pull a direct video URL out of a page's HTML. Each one searches for a
 * site-specific marker and takes the text between known delimiters after it. Apart from xhamster,
 * which returns null through a catch or a failed check, each helper returns null when its marker
 * is absent or when a step throws. vimeo always returns null. pruneYtUrl strips feature, list and
 * NR parameters from a YouTube watch URL and keeps only the part that matches the watch pattern.
 */
package com.dorvara.fbrowser;

import java.net.URLDecoder;

public class SpecialDomains {

	private static final String HTTP = "http";

	public static String xhamster(String html) {
		String videoUrl = null;
		try {
			StringBuilder buffer = new StringBuilder();
			buffer.append(html);
			// If "<video" is absent, indexOf returns -1, and the next search treats a negative
			// start as 0, so "file=" is then looked up from the beginning.
			int start = buffer.indexOf("<video");
			start = buffer.indexOf("file=", start);
			start = buffer
					.indexOf(String.valueOf(new char[] { '"' }), start) + 1;
			int end = buffer.indexOf(String.valueOf(new char[] { '"' }), start);
			String url = buffer.substring(start, end);

			// The extracted value is kept only if SimplebrowserActivity.isVideoUrl accepts it;
			// otherwise null is returned.
			if (SimplebrowserActivity.isVideoUrl(url)) {
				videoUrl = url;
			}
		} catch (Exception e) {
		}
		return videoUrl;
	}

	public static String youtube(String html) {
		String videoUrl = null;
		try {
			// 7 is the length of "&amp;v=", so start lands on the id, which runs to the next
			// double quote. For example, &amp;v=abc" gives id abc.
			int start = html.indexOf("&amp;v=");
			if (start < 0) return null;
			start += 7;
			int end = html.indexOf("\"", start);
			videoUrl = "http://www.youtube.com/get_video?v="
					+ html.substring(start, end);
		} catch (Exception e) {
		}
		return videoUrl;
	}

	public static String vimeo(String html) {
		String videoUrl = null;
		return videoUrl;
	}

	public static String hardsextube(String html) {
		String videoUrl = null;
		try {
			// The URL is the first single-quoted string after the marker, with "_@?_" replaced by
			// "&" and "&start=0" appended. For example, 'a.flv?x=1_@?_y=2' becomes
			// a.flv?x=1&y=2&start=0.
			int start = html.indexOf("flvErrorLog");
			if (start < 0) return null;
			start = html.indexOf("'", start) + 1;
			int end = html.indexOf("'", start);
			videoUrl = html.substring(start, end);
			videoUrl = videoUrl.replace("_@?_", "&") + "&start=0";
		} catch (Exception e) {
		}
		return videoUrl;
	}

	public static String xvideos(String html) {
		String videoUrl = null;
		try {
			// A missing "flashvars=" gives -1, which the next indexOf treats as 0. The null check
			// therefore covers only flv_url=.
			int start = html.indexOf("flashvars=");
			start = html.indexOf("flv_url=", start);
			if (start < 0) return null;
			start = html.indexOf(HTTP, start);
			// Takes the URL after flv_url= up to the first "&amp;" and URL-decodes it; xnxx below
			// stops at a bare "&" instead.
			int end = html.indexOf("&amp;", start);
			videoUrl = URLDecoder.decode(html.substring(start, end));
		} catch (Exception e) {
		}
		return videoUrl;
	}

	public static String xnxx(String html) {
		String videoUrl = null;
		try {
			int start = html.indexOf("flashvars=");
			start = html.indexOf("flv_url=", start);
			if (start < 0) return null;
			start = html.indexOf(HTTP, start);
			// A bare "&" also matches the first character of "&amp;", so either form ends the URL.
			int end = html.indexOf("&", start);
			videoUrl = URLDecoder.decode(html.substring(start, end));
		} catch (Exception e) {
		}
		return videoUrl;
	}

	public static String pornhub(String html) {
		String videoUrl = null;
		try {
			// The marker includes a space before "=", so "flashvars=" without the space does not
			// match.
			int start = html.indexOf("flashvars =");
			if (start < 0) return null;
			start = html.indexOf(HTTP, start);
			int end = html.indexOf("\"", start);
			videoUrl = URLDecoder.decode(html.substring(start, end));
		} catch (Exception e) {
		}
		return videoUrl;
	}

	public static String spankwire(String html) {
		String videoUrl = null;
		try {
			int start = html.indexOf("flashvars.video_url");
			if (start < 0) return null;
			start = html.indexOf(HTTP, start);
			int end = html.indexOf("\"", start);
			videoUrl = URLDecoder.decode(html.substring(start, end));
		} catch (Exception e) {
		}
		return videoUrl;
	}

	/**
	 * Each replaceAll takes a regular expression. The later patterns remove feature, list, index,
	 * playnext and NR parameters, and the last one turns a view_play_list link into a /watch?v=
	 * link.
	 */
	private String pruneYtUrl(String sinput) {
		String s = sinput.replaceAll("&feature=fvwp&", "&");
		s = s.replaceAll("&feature=fvwphttp", "http");
		s = s.replaceAll("&feature=fvwp", "");
		s = s.replaceAll("&feature=related&", "&");
		s = s.replaceAll("&feature=relatedhttp", "http");
		s = s.replaceAll("&feature=related", "");
		s = s.replaceAll("&feature=mfu_in_order&list=[0-9A-Z]{1,2}", "");
		s = s.replaceAll(
				"&feature=[a-zA-Z]{1,2}&list=([a-zA-Z0-9]*)&index=[0-9]{1,2}",
				"");
		s = s.replaceAll(
				"&feature=[0-9A-Z]{1,3}&list=(PL[a-zA-Z0-9]{16})&index=[0-9]{1,2}",
				"");
		s = s.replaceAll("&playnext=[0-9A-Z]{1,2}&list=(PL[a-zA-Z0-9]{16})",
				"");
		s = s.replaceAll("&NR=[0-9]&", "&");
		s = s.replaceAll("&NR=[0-9]http", "http");
		s = s.replaceAll("&NR=[0-9]", "");
		s = s.replaceAll(" ", "");
		s = s.replaceAll(
				"/view_play_list\\?p=([A-Za-z0-9]*)&playnext=[0-9]{1,2}&v=",
				"/watch?v=");

		final String ytPatt = "^((H|h)(T|t)(T|t)(P|p)(S|s)?://)?" + // protocol
				"((W|w)(W|w)(W|w)\\.)?(Y|y)(O|o)(U|u)(T|t)(U|u)(B|b)(E|e)\\..{2,5}/"
				+ "(W|w)(A|a)(T|t)(C|c)(H|h)\\?(v|V)=[^&]{11}";
		// If the pattern does not match at the start, replaceFirst changes nothing and the cleaned
		// string is returned as it is.
		String sclean = s.replaceFirst(ytPatt, "");
		if (s.equals(sclean)) {
			return s;
		}
		s = s.substring(0, s.length() - sclean.length());

		if (s.length() < 11 + "youtube.com/watch?v=".length()) {
		}

		if (s.toLowerCase().startsWith("youtube")) {
			s = "http://www.".concat(s);
		}
		if (s.toLowerCase().startsWith("www")) {
			s = "http://".concat(s);
		}

		return s;
	}
}
