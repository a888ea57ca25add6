/*
 * Converts strings into numbers, booleans and dates, formats dates as day.month.year text, reads
 * text-only XML elements from a pull parser, and checks email syntax. Bad input mostly yields a
 * default (0, false, DateMinValue, null or the N/A marker) instead of an exception. The date
 * formatters are static instances shared by all callers.
 */
package com.evsario.utils;

import android.util.Log;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ParseUtils
{
	public static final Date DateMinValue=new Date();
	public static String NAValue="N/A";
	public static String EMPTY="";

	/*
	 * Возвращаем float или 0
	 */
	public static float parseFloat(String str)
	{
		// Only NumberFormatException is caught: "abc" gives 0, but null still throws from
		// Float.parseFloat.
		try
		{
			return Float.parseFloat(str);
		}
		catch (NumberFormatException e)
		{
			return 0.0f;
		}
	}

	public static int parseInteger(String str)
	{
		int result=0;
		// Every exception is swallowed, so null, "4.2" and the out-of-range "3000000000" all give
		// 0.
		try
		{
			result=Integer.parseInt(str);
		}
		catch (Exception e) { }
		return result;
	}

	public static long parseLong(String str)
	{
		long result=0;
		try
		{
			result=Long.parseLong(str);
		}
		catch (Exception e) { }
		return result;
	}

	
	public static boolean parseBoolean(String str)
	{
		boolean result=false;
		try
		{
			// Case-insensitive: "TRUE" gives true, while "yes" and null give false.
			if (str.toLowerCase(Locale.ENGLISH).compareTo("true")==0)
				result=true;
		}
		catch (Exception e) { }
		return result;
	}
	


	/*
	 * Парсим XML дату вида yyyy-MM-ddThh:mm:ss
	 */
	public static Date parseDate(String date)
	{
		// Fixed offsets: "2015-03-07T14:05:09" gives 7 March 2015, 14:05:09 in the default time
		// zone; a string too short for its offsets throws and yields DateMinValue.
		try
		{
			Calendar c=Calendar.getInstance();
			c.set(Calendar.YEAR, parseInteger(date.substring(0, 4)));
			c.set(Calendar.MONTH, parseInteger(date.substring(5, 7))-1);
			c.set(Calendar.DAY_OF_MONTH, parseInteger(date.substring(8, 10)));
			// With a date-only string the hour, minute and second keep the current time's values.
			c.set(Calendar.MILLISECOND, 0);
			if (date.length()>11)
			{
				c.set(Calendar.HOUR_OF_DAY, parseInteger(date.substring(11, 13)));
				c.set(Calendar.MINUTE, parseInteger(date.substring(14, 16)));
				c.set(Calendar.SECOND, parseInteger(date.substring(17, 19)));
			}
			return c.getTime();
		}
		catch (Exception e)
		{
			return DateMinValue;
		}
	}


	/*
	 * Генерируем дату из целочисленных значенией
	 */
	public static Date dateFromYMD(int year, int month, int day)
	{
		// clear() zeroes the time fields, so (2020, 1, 31) gives midnight UTC on 31 January; month
		// is 1-based here and shifted to Calendar's 0-based index.
		Calendar c=Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(year, month-1, day);
		return c.getTime();
	}


	private static SimpleDateFormat usDF=new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss Z", Locale.US);
	
	public static Date parseUSdate(String string)
	{
		Date d=null;
		try
		{
			d=usDF.parse(string);
		}
		catch (ParseException e) { }
		return d;
	}

	
	private static SimpleDateFormat ruDF=new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
	private static SimpleDateFormat ruDTF=new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault());
	private static SimpleDateFormat ruDateDF = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
	
	public static String formatRUDate(Date date)
	{
		return date!=null?ruDF.format(date):null;
	}

	public static String formatRUDateTime(Date date)
	{
		return date!=null?ruDTF.format(date):null;
	}
	
	public static long parseRUDate(String date)
	{
		long time=0;
		try
		{
			// "07.03.2015" gives local midnight of that day in milliseconds; any failure is logged
			// and leaves 0.
			time=ruDateDF.parse(date).getTime();
		}
		catch (Exception e) { Log.e("PARSE", Log.getStackTraceString(e)); }
		return time;
	}
	
	
	/*
	 * Возвращаем элемент вида [<tag>value</tag>] или [<tag/>], гарантируется позиция на
	 * [<tag/>], <tag> или </tag>, в зависимости от того, где был предыдущий вызов
	 */
	public static String simpleElement(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		String result=NAValue;
		
		// Throws unless the parser is on a start tag. For <tag>value</tag> it returns the text and
		// stops on the end tag; for <tag/> it returns NAValue and stops on the end tag.
		parser.require(XmlPullParser.START_TAG, null, null);
		parser.next();
		if (parser.getEventType()==XmlPullParser.TEXT)
		{
			result=parser.getText();
			if (result==null) result=NAValue;
			parser.next();
		}

		return result;
	}

	/*
	 * Возвращаем элемент вида [<tag>value</tag>] или [<tag/>], гарантируется позиция на
	 * [<tag/>], <tag> или </tag>, в зависимости от того, где был предыдущий вызов (NULL="")
	 */
	public static String simpleElementNullIsEmpty(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		// Same positioning as simpleElement, but an element with no text gives the empty string.
		String result=EMPTY;
		
		parser.require(XmlPullParser.START_TAG, null, null);
		parser.next();
		if (parser.getEventType()==XmlPullParser.TEXT)
		{
			result=parser.getText();
			parser.next();
		}

		return result;
	}


	// The entity is treated as gzipped if its content type is "application/x-gzip".
	public static boolean isGZipped(HttpEntity httpEntity)
	{
		// The comparison ignores case, and a missing Content-Type header gives false.
		return httpEntity.getContentType() != null && "application/x-gzip".equalsIgnoreCase(httpEntity.getContentType().getValue());
	}


	/*
	 * Проверяет валидность эл. адреса
	 */
	public static boolean emailFormatIsValid(String email)
	{
		boolean output=false;
	
		String s=email.trim();
		String reversed = new StringBuffer(s).reverse().toString();
			
		if(s==null || s.length()==0 || s.indexOf("@")==-1)
		{
			output=false;
		}
		else
		{
			int len,atPos,dotPos;
			String localPart,domain;
			atPos=s.indexOf("@");
			len=s.length();
			dotPos = reversed.indexOf(".");
			localPart=s.substring(0,(atPos));
			domain=s.substring(atPos+1,len);
			// Non-empty local part and domain keep atPos-1 and atPos+1 in range below.
			if(localPart.length()==0||domain.length()==0){output=false;}
			else
			{
				output=true;
				for (int i=0; i<len-1; i++)
				{
					if(s.charAt(i)=='.' && s.charAt(i+1)=='.')
					{
						output=false; break;
					}
				}
				// Rejects a local part starting or ending with '.', a domain starting with '.', a
				// second '@', or fewer than two characters after the last dot.
				if(output && (s.charAt(atPos-1)=='.' || s.charAt(0)=='.' || s.charAt(atPos+1)=='.' || domain.indexOf("@")!=-1 || dotPos<2))
				{
					output=false;
				}
			}
		}
		
		return output;
	}	

}
