package com.dorvara.fbrowser;

import android.app.Activity;
import android.os.Environment;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Finds a playable video link in a fetched page by trying HTML5 video tags, linked media files,
 * flashvars and script parameters in turn. Most checks open a network connection, so these methods
 * block.
 */
public class SimplebrowserActivity extends Activity{

	private static final String quote = String.valueOf('"');
	/**
	 * Shared by all calls. getHTML5 resolves relative links against currentUrl, and startFetch2
	 * passes the hash of baseDomain to domainSwitch.
	 */
	private static String baseDomain,currentUrl;
	/**
	 * Works as a cancel flag. The scan checks it between steps and returns null as soon as it is
	 * false.
	 */
	private static boolean isFetching = false;

	/**
	 * Takes the src of the first video element and makes it absolute against currentUrl. Returns
	 * null when there is no complete video element, and also on any exception, including a null
	 * currentUrl.
	 */
	static String getHTML5(StringBuilder inputbuffer){
		if(inputbuffer==null) return null;
		try{
			StringBuilder buffer = new StringBuilder();
			buffer.append(inputbuffer.toString().toLowerCase());
			int start = -1,end = -1;
			start = buffer.indexOf("<video");
			if(start == -1) start = buffer.indexOf("< video");
			if(start == -1) return null;
			if(start > -1) end = buffer.indexOf("</video");
			if(end == -1) return null;
			String pageUrl = currentUrl.substring(0, currentUrl.lastIndexOf("/"));
			if(pageUrl.length() < currentUrl.length() - 2 && currentUrl.indexOf(".") == currentUrl.lastIndexOf(".")) pageUrl = currentUrl;
			// Slices the original text so the src keeps its case, but the offsets come from the
			// lowercased copy.
			String videoUrl = inputbuffer.substring(start, end);
			start = videoUrl.indexOf("src=");
			// The value is the first double-quoted text after "src=".
			start = videoUrl.indexOf('"', start) + 1;
			end = videoUrl.indexOf('"',start);
			if(start>-1 && end > -1){	
				String url = videoUrl.substring(start,end);
				if(url.startsWith("../")){
					if(url.indexOf("../")<url.lastIndexOf("../")){
						// count the "../" parts and remember where the last one starts
						start = 0;
						int counter = 0;
						while(start>-1){
							start = url.indexOf("../", start);
							if(start>-1){
								end = start;
								counter++;
								start += 3;
							}
						}
						url = url.substring(end+3);
						for(int b = url.length();b>0;b--){
							if(url.charAt(b) == '/') counter--;
							if(counter == 0) return url.substring(b);
						}
					}else{
						if(pageUrl.endsWith("/")) pageUrl = pageUrl.substring(0, pageUrl.lastIndexOf("/"));
						pageUrl = pageUrl.substring(0, pageUrl.lastIndexOf("/"));
						return pageUrl + "/" + url;
					}
				}
				// Absolute links are returned only after a request confirms a video content type.
				if(url != null && url.startsWith("http:") && isVideoUrl(url)) return url;
				if(!url.contains("/")){
					if(pageUrl.endsWith("/")) return pageUrl + url;
					return pageUrl + "/" + url;
				}	
				else{
					if(url.startsWith("/")){
						if(pageUrl.endsWith("/")) {
							pageUrl = pageUrl.substring(0, pageUrl.length()-1);
							return pageUrl + url;
						}
						return pageUrl + "/" + url;
					}
					if(url.contains("/")){
						if(pageUrl.endsWith("/")) return pageUrl + url;
						return pageUrl + "/" + url;
					}
				}
			}
		}catch(Exception e){BrowserApplication.Log(e); e.printStackTrace();}
		return null;
	}
	
	/**
	 * The order matters: domainSwitch first, then the HTML5 tag, then links with media extensions,
	 * then flashvars, addParam and addVariable. The first non-null result wins.
	 */
	private static String startFetch2(String html){
		if(html == null) return null;
		File html_file = new File(Environment.getExternalStorageDirectory(),"test.html");
		String newurl = null;
		// A non-null result here also ends the fetch by clearing isFetching.
		newurl = domainSwitch(baseDomain.hashCode(),html);
		if(newurl != null){
			isFetching = false;
			return newurl;
		}
		StringBuilder buffer = new StringBuilder(html.length());
		ArrayList<String> urlArray = new ArrayList<String>();
		String ext = null;
		buffer.append(html);
		ext = findMediaExtensionOnPage(buffer);
		newurl = getHTML5(buffer);
		if(newurl != null){
			return newurl;
		}
		if(!isFetching) return null;
		if(ext != null){
			ArrayList<String> urlList = new ArrayList<String>();
			urlList = getLinksFromStringBuilder(buffer);
			if(!isFetching) return null;
			if(urlList != null && urlList.size()>0){
				for(int ii = 0;ii < urlList.size();ii++){
					if(containsVideoExtension(urlList.get(ii))){
						if(!isFetching) return null;
						// "%2" marks a percent-encoded link, such as "%2F" for "/", so the link is
						// decoded before it is tested.
						if(urlList.get(ii).contains("%2")){
							String decodedurl;
							decodedurl = URLDecoder.decode(urlList.get(ii));
							urlArray.add(decodedurl);
						}else urlArray.add(urlList.get(ii));
					}
				}
				for(int cc = 0;cc < urlArray.size(); cc++){
					if(!isFetching) return null;
					if(urlArray.get(cc).indexOf("http") != urlArray.get(cc).lastIndexOf("http")){
						String url = "";
						url = urlArray.get(cc).substring(0, urlArray.get(cc).lastIndexOf("http"));
						if(containsVideoExtension(url)){
							if(isVideoUrl(url)){
								return url;
							}
							// A query, .php or .xml link is treated as a playlist or config file.
							// It is fetched and then searched for a media link.
							if(url.contains("?") || url.contains(".php") || url.contains(".xml")){
								url = extractUrlFromXML(url);
								if(url != null) return url;
							} 
						}
						url = urlArray.get(cc).substring(urlArray.get(cc).lastIndexOf("http"));
						if(containsVideoExtension(url)){
							if(isVideoUrl(url)){
								return url;
							}
							if(url.contains("?") || url.contains(".php") || url.contains(".xml")){
								url = extractUrlFromXML(url);
								if(url != null) return url;
							}
						}
					}
					if(isVideoUrl(urlArray.get(cc))) return urlArray.get(cc);
					else{
						String url = urlArray.get(cc);
						if(url.contains("?") || url.contains(".php") || url.contains(".xml")){
							url = extractUrlFromXML(urlArray.get(cc));
							if(url != null) return url;
						}
					}
				}
			}
		}
		if(!isFetching) return null;
		String flash = "";
		if(buffer.indexOf("flashvars") > -1){
			flash = getFlashVarVideo(buffer);
			if(flash != null) return flash;
		}
		boolean flashFound = false;
		if(!isFetching) return null;
		if(buffer.indexOf("addParam") > -1){
			flash = returnJSParam(buffer, "addParam");
			if(flash != null) return flash;
		}
		if(!isFetching) return null;
		if(!flashFound){
			if(buffer.indexOf("addVariable") > -1){
				flash = returnJSParam(buffer, "addVariable");
				if(flash != null) return flash;
			}
		}
		
		return null;
	}
	/**
	 * Returns the first extension found, checked in this fixed order, as its four characters such
	 * as ".mp4". Unlike containsVideoExtension, this list has no ".mp3".
	 */
	private static String findMediaExtensionOnPage(StringBuilder html){
		int s = -1;
		s = html.indexOf(".flv");
		if(s<0){
			s = html.indexOf(".mp4");
			if(s<0) {
				s = html.indexOf(".m4v");
				if(s<0) {
					s = html.indexOf(".3gp");
					if(s<0){
						s = html.indexOf(".wmv");
						if(s<0){
							s = html.indexOf(".mpg");
							if(s<0){
								s = html.indexOf(".avi");
								if(s<0){
									s = html.indexOf(".mov");
								}
							}
						}
					}
				}
			}
		}
		if(s != -1){
			String ext = html.substring(s, s+4);
			return ext;
		}else return null;
	}
	/**
	 * Returns null when the text has no "http" at all. Otherwise it returns every link whose end
	 * can be found from the character that comes before it.
	 */
	private static ArrayList<String> getLinksFromStringBuilder(StringBuilder buffer){
		int pointer = -1;
		ArrayList<String> output = new ArrayList<String>();
		pointer = buffer.indexOf("http");
		if(pointer >= 0){
			do{
			try{
				pointer = buffer.indexOf("http",pointer);
				if(pointer < 0) break;
				char delim = 0;
				System.out.println("POINTER:"+pointer);
				// the character before the link decides how it ends
				switch(buffer.charAt(pointer-1)){
				case '=':
					System.out.println("DELIM:EQUALS:FOUND");
					
					if(buffer.charAt(pointer+4)=='%'){
						// url-encoded link: look for its closing character
						delimloop:
						for(int x = 1;;x++){
							switch(buffer.charAt(pointer+4+x)){
							case '"':
								delim = '"';
								break delimloop;
							case '&':
								delim = '&';
								break delimloop;
							case '\'':
								delim = '\'';
								break delimloop;
							}
						}
					}
					colonloop:
					for(int x = 0;;x++){
						System.out.println("DELIM:EQUALS:LOOP:"+x);
						if(buffer.charAt(pointer+x+1) == '\'' || buffer.charAt(pointer+x+1) == '"'){
							delim = buffer.charAt(pointer+x+1);
							break colonloop;
						}
					}
					System.out.println("DELIM:SPACE:DELIMFOUND:"+String.valueOf(delim));
					break;
				case '\'':
					delim = '\'';
					break;
				case '"':
					delim = '"';
					break;
				case ' ':
					System.out.println("DELIM:SPACE FOUND");				
					spaceloop:
					for(int x = 0;;x++){
						System.out.println("DELIM:SPACE:LOOP:"+x);
						if(buffer.charAt(pointer-x) != ' '){
							delim = buffer.charAt(pointer-x);
							System.out.println("DELIM:SPACE:LOOP:DELIMFOUND:"+String.valueOf(delim));
							break spaceloop;
						}
					}
					break;
				}
				if(delim == 0) { 
					pointer++;
				}else{
					// Only "http:" or "http%…" is taken here, so "https:" links, which have 's' at
					// this spot, are skipped.
					if(buffer.charAt(pointer+4) == ':' || buffer.charAt(pointer+4) == '%'){
						System.out.println("VALIDLINK:ADDED:POINTER:"+pointer);
						// The link runs up to the next delimiter character, and scanning resumes
						// from there.
						output.add(buffer.substring(pointer,buffer.indexOf(String.valueOf(delim), pointer+1)));
						pointer = buffer.indexOf(String.valueOf(delim), pointer+1);
						System.out.println("VALIDLINK:NEWPOINTER:VALUE:"+pointer);
					}else pointer++;
				}
			}catch(Exception e){BrowserApplication.Log(e); pointer++;}	
			}while(buffer.indexOf("http",pointer) > -1);
			System.out.println("LOOP FINISHED");
			return output;
		}else return null;
	}
	private static boolean containsVideoExtension(String url){
		int start = -1;
		start = url.indexOf(".flv");
		if(start < 0){
			start = url.indexOf(".mp4");
			if(start<0) {
				start = url.indexOf(".3gp");
				if(start<0) {
					start = url.indexOf(".m4v");
					if(start<0) {
						start = url.indexOf(".wmv");
						if(start<0) {
							start = url.indexOf(".mpg");
							if(start<0) {
								start = url.indexOf(".avi");
								if(start<0) {
									start = url.indexOf(".mov");
									if(start<0) {
										start = url.indexOf(".mp3");
									}
								}
							}
						}
					}
				}
			}
		}
		// An extension at index 0 does not count.
		if(start>0) return true;
		else return false;
	}
	public String scanUrl(String page){
    	int pointer = -1;
    	page = page.replace("\\", "");
    	URL url3;
    	try {
			url3 = new URL(page);
			   HttpURLConnection con2 = null;
			   StringBuilder mText = null;
			   BufferedReader br;
			   try {
				   con2 = (HttpURLConnection) url3.openConnection();
				   con2.setRequestProperty("Accept","text/html,application/xhtml+xml");
				   con2.setRequestProperty("Accept-Encoding", "gzip, deflate");
				   con2.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 5.1; rv:12.0) Gecko/20100101 Firefox/12.0");
				   con2.setRequestMethod("GET");
				   con2.setConnectTimeout(10000);
				   con2.setInstanceFollowRedirects(true);
				   con2.connect();
				   String contenttype = con2.getContentType();
				   InputStream mInputStream = con2.getInputStream();
				   mText =  new StringBuilder();
				   if ("gzip".equals(con2.getContentEncoding())) {
					   mInputStream = new GZIPInputStream(con2.getInputStream());
				   }
				   String line="";
				   br= new BufferedReader(new InputStreamReader(mInputStream));
				    // Lines are joined without line breaks, so matches can span what were separate
				    // lines.
				    while((line=br.readLine())!=null)
				       {
				           mText.append(line);
				       }
				    br.close();
				    con2.disconnect();
			   }catch(Exception e){
				   e.printStackTrace();
				 }
			    // If the request failed, mText is null or empty and the method returns null.
			    if(mText != null && mText.length() > 0){
			    	String ext = findMediaExtensionOnPage(mText);
			    	if(ext != null){
			    		pointer = mText.indexOf(ext);
			    		if(pointer>-1){
			    			// The candidate is the double-quoted text around the first occurrence
			    			// of the media extension.
			    			pointer = previousIndexOf('"',mText,pointer)+1;
			    			int t = mText.indexOf(quote, pointer);
			    			String s = mText.substring(pointer, t);
			    			if(isVideoUrl(s)) return s;
			    			else return null;
			    		}
			    	}
			    }
		} catch (MalformedURLException e1) {BrowserApplication.Log(e1); return null;}
			return null;
	}
	
	/**
	 * Returns true only when the content type contains "video". Text types, other types, a missing
	 * type and any exception all give false. Reading the type makes a request.
	 */
	public static boolean isVideoUrl(String _url){
		URL url;
		HttpURLConnection huc = null;
	     String cType;
	    try {
			url = new URL(_url);
			 huc = (HttpURLConnection) url.openConnection();
			 cType = huc.getContentType();
			 huc.disconnect();
			 if(cType == null) return false;
			 if(cType.contains("text")){
				 try{
					 huc.disconnect();
				 }catch(Exception e){e.printStackTrace();}
				 return false;
			 }
			 if(cType.contains("video")){
				 try{
					 huc.disconnect();
				 }catch(Exception e){BrowserApplication.Log(e);}
				 return true;
			 }
		} catch (Exception e) {
			BrowserApplication.Log(e);
			try{huc.disconnect();}catch(Exception f){}
			return false;
		}
	    return false;
	}
	/**
	 * Fetches url2 and returns the first link in it that has a video extension. It does not follow
	 * those links any further.
	 */
	private static String extractUrlFromXML(String url2){
		if(!isFetching) return null;
		URL url;
		HttpURLConnection huc = null;
		BufferedReader br2 = null;
		ArrayList<String> links = new ArrayList<String>();
	try {
		url = new URL(url2);
		System.out.println("GETXML:URLPASSED:"+url2);
		huc = (HttpURLConnection) url.openConnection();
		System.out.println("GETXML:CONNECTION_OPENED");
		huc.setRequestProperty("Accept","text/html,application/xhtml+xml");
		huc.setRequestProperty("Accept-Encoding", "gzip, deflate");
		huc.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 5.1; rv:12.0) Gecko/20100101 Firefox/12.0");
		huc.setConnectTimeout(10000);
		   huc.setInstanceFollowRedirects(true);
		huc.connect();
		System.out.println("GETXML:CONNECTED:"+url2);
		InputStream dis = huc.getInputStream();
		StringBuilder mText = new StringBuilder();
		  if ("gzip".equals(huc.getContentEncoding())) {
			   dis = new GZIPInputStream(huc.getInputStream());
		   }
		br2 = new BufferedReader(new InputStreamReader(dis));
		String line="";
	    while((line=br2.readLine())!=null)
	       {
	           mText.append(line);
	       }
	    System.out.println("GETXML:FINISHED READING:");
		br2.close();
		System.out.println("GETXML:READER_CLOSED:");
		huc.disconnect();
		System.out.println("GETXML:STREAM_DISCONNECTED:");
		links = getLinksFromXMLString(mText);
		for(int c = 0;c<links.size();c++){
			if(containsVideoExtension(links.get(c))){
				System.out.println("GETXML:FOUNDVIDEOURL:");
				return links.get(c);
			}
		}
		System.out.println("GETXML:URL_NOT_FOUND:");
		return null;
	} catch (Exception e) {
		BrowserApplication.Log(e);
		try{
			System.out.println("GETXML:ERROR:"+e.getMessage());
			huc.disconnect();
			br2.close();
			}catch(Exception f){BrowserApplication.Log(f);}
	}
	return null;
}
	/**
	 * Delimiters are chosen for XML: quotes, '>' (the link ends at '<', as element text) and ':'
	 * (the link ends at ';').
	 */
	private static ArrayList<String> getLinksFromXMLString(StringBuilder buffer){
		int pointer = -1;
		ArrayList<String> output = new ArrayList<String>();
		pointer = buffer.indexOf("http");
		if(pointer >= 0){
			do{
			try{
				pointer = buffer.indexOf("http",pointer);
				if(pointer < 0) break;
				char delim = 0;
				System.out.println("XMLPOINTER:"+pointer);
				switch(buffer.charAt(pointer-1)){
				case '"':
					delim = '"';
					break;
				case '\'':
					delim = '\'';
					break;
				case ':':
					delim = ';';
					break;
				case '>':
					delim = '<';
					break;
				
				}
				if(delim == 0) { 
					pointer++;
				}else{	
					if(buffer.charAt(pointer+4) == ':' || buffer.charAt(pointer+4) == '%'){
						System.out.println("VALIDXML_LINK:ADDED:POINTER:"+pointer);
						output.add(buffer.substring(pointer,buffer.indexOf(String.valueOf(delim), pointer+1)));
						pointer = buffer.indexOf(String.valueOf(delim), pointer+1);
						System.out.println("VALIDXML_LINK:NEWPOINTER:VALUE:"+pointer);
					}else pointer++;
				} 
			}catch(Exception e){
				BrowserApplication.Log(e);
				System.out.println(e.getMessage());
				pointer++;
			}	
			}while(buffer.indexOf("http",pointer) > -1);
			System.out.println("XML:LOOP FINISHED");
			return output;
		}else return null;
	}
	private static String getFlashVarVideo(StringBuilder buffer){
		boolean foundsomething = false,encoded = false;
		int start;
		char delim = 0;
		int counter = 0;
		start = buffer.indexOf("flashvars");
		// 9 is the length of "flashvars".
		start = start + 9;
		// skip spaces after "flashvars"
		if(buffer.charAt(start)==' ')
		do{
			counter++;
			if(buffer.charAt(start+counter)!=' '){
				foundsomething = true;
			}
		}while(!foundsomething);
		start = start + counter;
		foundsomething = false;
		counter = 0;
		switch(buffer.charAt(start)){
		case '=':
			if(buffer.charAt(start+1)==' ')
			do{
				counter++;
				if(buffer.charAt(start+counter)!=' '){
					foundsomething = true;
				}
			}while(!foundsomething);
			start = start + counter;
			// A double-quoted value is read as an &-separated parameter list. Any other delimiter
			// takes the text between the delimiter that closes the first part and the next one.
			if(buffer.charAt(start) == '"'){
				encoded = true;
				delim = buffer.charAt(start);
			}
			if(buffer.charAt(start) == '{'){
				delim = buffer.charAt(start);
			}
			break;
		case '\'':
			delim = '\'';
			break;
		case '"':
			delim = '"';
			break;
		
		}
		
		if(!isFetching) return null;
		String str;
		if(delim != 0){
			if(!encoded){
				int end = buffer.indexOf(String.valueOf(delim), start+1);
				str = buffer.substring(end+1, buffer.indexOf(String.valueOf(delim), end+1));
				String url;
				if(str == null) return null;
				url = str;
				if(url.indexOf("http") > -1){
					if(isVideoUrl(url)) return url;
					else if(url.indexOf(".php") > -1 || url.indexOf(".xml") > -1 || url.contains(".")){
						url = extractUrlFromXML(url);
						if(url != null) return url;
					}
					
				}
			}else{
				String value = buffer.substring(start+1, buffer.indexOf("\"", start+1));
				String[] paramlist;
				// Decodes only when the value holds "%2x" or "%3x" escapes, such as "%2F" or
				// "%3A".
				if(value.indexOf("%2") > -1 || value.indexOf("%3") > -1){
					value = java.net.URLDecoder.decode(value);
				}
				paramlist = value.split("&");
				if(paramlist != null){
					for(int ct = 0;ct < paramlist.length;ct++){
						if(containsVideoExtension(paramlist[ct]) && paramlist[ct] != null) {
							if(isVideoUrl(paramlist[ct])) return paramlist[ct];
							else{
								value = extractUrlFromXML(paramlist[ct]);
								if(value != null) return value;
							}
						}
					}
				}
			}
		}
		return null;
	}
}
