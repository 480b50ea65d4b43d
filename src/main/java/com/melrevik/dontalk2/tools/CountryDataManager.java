/*
 * Loads two lists of country entries and keeps them in a lazily filled instance. The full list
 * comes from an XML asset read with a pull parser. Each Row element there yields one CountryData,
 * but only if libphonenumber knows its ISO code and that code is not already in the list. The
 * short major list is built from three parallel string-array resources. Both fields start null,
 * and that null is what makes the matching getter load its list on first call; after that the
 * getter returns the same ArrayList object every time.
 */
package com.melrevik.dontalk2.tools;

import android.content.Context;

import com.melrevik.dontalk2.R;
import com.melrevik.dontalk2.domains.CountryData;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CountryDataManager {

	/**
	 * Opened through the AssetManager, so the file must sit in the assets folder rather than in
	 * res.
	 */
	static final String COUNTRY_CODE_DOC = "available_certi_country_list.xml";

	/**
	 * Null until the first getCountryDataList call. After that it holds the parsed entries in
	 * document order, with no two entries sharing an ISO code.
	 */
	public ArrayList<CountryData> arrCountryData;
	public ArrayList<CountryData> arrMajorCountryData;

	/**
	 * Element names are matched exactly and case-sensitively against the parser's tag names.
	 */
	static final String TAG_ENTRY = "Row";
	static final String TAG_COUNTRY_CODE = "CountryCode";
	static final String TAG_COUNTRY_NAME = "CountryNameEng";
	static final String TAG_ISO_CODE = "CountryISOCode";
	
	/**
	 * Holder idiom: the instance is created when inst() first touches this class, and JVM class
	 * initialisation makes that a one-time step. Objects made with the public constructor are
	 * separate and keep their own lists.
	 */
	private static class SingletonHolder {
		static final CountryDataManager single = new CountryDataManager();
	}

	public static CountryDataManager inst() {
		return SingletonHolder.single;
	}	
	
	public CountryDataManager()
	{
		arrCountryData = null;
		arrMajorCountryData = null;
	}
	
	/**
	 * 전 세계 대부분의 국가 코드를 파싱해서 배열에 로딩한다.
	 */
	void initCountryDataList(Context context)
	{
		// Any previous list is replaced. The new list is assigned before parsing starts, so even a
		// failed parse leaves an empty list rather than null.
		arrCountryData = new ArrayList<CountryData>();
		CountryData item = null;
		String tagName = null;

		// The flags record which element is currently open, so the next TEXT event can be routed
		// to the right value. Text is kept only while bGetEntry is set, which is between a Row
		// start tag and its end tag.
		boolean bGetEntry = false;
		boolean bGetCountryName = false;
		boolean bGetIsoCode = false;
		boolean bGetCountryCode = false;
		
		String name = null;
		String isoCode = null;
		String countryCode = null;

		//process XML
		try {
			// Create a new XmlPullParserFactory
		    XmlPullParserFactory parserFactor = XmlPullParserFactory.newInstance() ;
		    // From the factory get the XmlPullParser
		    XmlPullParser parser = parserFactor.newPullParser() ;

		    // A missing asset throws here. The catch below only prints it and leaves
		    // arrCountryData empty, and because the field is no longer null, later getter calls do
		    // not retry.
		    InputStream stream = context.getAssets().open(COUNTRY_CODE_DOC);

		    // Set the parsers input as the InputStream
		    parser.setInput(stream , "utf-8") ;

		    // Get the parsers current event
		    int eventType = parser.getEventType() ;
		    // While we're not at the end of the XML
			while( eventType != XmlPullParser.END_DOCUMENT) {
		        switch ( eventType ) {
		            case XmlPullParser.START_TAG:
		                tagName = parser.getName();
		                // compareTo equal to 0 means an exact match. A Row start tag creates the
		                // item that the matching end tag fills in.
		                if( TAG_ENTRY.compareTo(tagName) == 0 ) {
		                	item = new CountryData();
		                	bGetEntry = true;
		                }
		                if( TAG_COUNTRY_NAME.compareTo(tagName) == 0 ) {
		                	bGetCountryName = true;
		                }
		                if( TAG_ISO_CODE.compareTo(tagName) == 0 ) {
		                	bGetIsoCode = true;
		                }
		                if( TAG_COUNTRY_CODE.compareTo(tagName) == 0 ) {
		                	bGetCountryCode = true;
		                }
		                break;
		 
		            case XmlPullParser.TEXT:
	                	// Text such as "Korea" inside CountryNameEng becomes name only while that
	                	// flag is set. Whitespace between elements also arrives as TEXT, but
	                	// outside an open child element it is ignored.
	                	if( !bGetEntry ) break;
		                if( bGetIsoCode ) {
		                	isoCode = parser.getText();
		                }
		                if( bGetCountryName ) {
		                	name = parser.getText();
		                }
		                if( bGetCountryCode ) {
		                	countryCode = parser.getText();
		                }
		                break;
		 
		            case XmlPullParser.END_TAG:
		                tagName = parser.getName();
		                if( TAG_ENTRY.compareTo(tagName) == 0 ) {
			                // getCountryCodeForRegion returns 0 for a region libphonenumber does
			                // not know, so such rows are dropped. For "KR" it returns 82. The
			                // stored country code is still the text from the XML, not this number.
			                int countryCodeIfno = PhoneNumberUtil.getInstance().getCountryCodeForRegion(isoCode);
		                	if( countryCodeIfno != 0 )
		                	{
			                	// checkDuplicateData scans the entries added so far, so the first
			                	// row with a given ISO code wins and later rows with the same code
			                	// are skipped.
			                	if( item != null && isoCode != null && checkDuplicateData(isoCode) == false )
			                	{
			                		// The header is the first character of the English name,
			                		// upper-cased; for example "korea" gives "K". The name must be
			                		// non-empty at this point.
			                		item.setHeaderName(String.valueOf(name.charAt(0)).toUpperCase());
			                		item.setIsoCode(isoCode);
			                		item.setCountryCode(countryCode);
			                		item.setCountryName(name);
			                	
			                		arrCountryData.add(item);
			                	}
		                	}
		                	// Clearing the flag stops any text that follows the row from being
		                	// captured into the next entry.
		                	bGetEntry = false;
		                }
		                if( TAG_COUNTRY_NAME.compareTo(tagName) == 0 ) {
		                	bGetCountryName = false;
		                }
		                if( TAG_ISO_CODE.compareTo(tagName) == 0 ) {
		                	bGetIsoCode = false;
		                }
		                if( TAG_COUNTRY_CODE.compareTo(tagName) == 0 ) {
		                	bGetCountryCode = false;
		                }
			      		break;
		            default:
		                break;
		            }
			    	// Get the next event.
			        eventType = parser.next();
		    }
		}
		catch(Exception e) {
		    // Any exception ends parsing early; entries added before the failure stay in the list.
		    e.printStackTrace();
		}
	}

	/**
	 * 대분류 국가는 Resource에서 직접 로딩한다
	 */
	void initMajorCountryDataList(Context context)
	{
		// All three arrays are read with the same index, so they must have the same order. A name
		// or code array shorter than the ISO array throws ArrayIndexOutOfBoundsException.
		arrMajorCountryData = new ArrayList<CountryData>();
		
		String[] lang_major_isoCodeList = context.getResources().getStringArray(R.array.majorIsoCountryCode);
		String[] lang_major_countryNameList = context.getResources().getStringArray(R.array.majorCountryName);
		String[] lang_major_countryCodeList = context.getResources().getStringArray(R.array.majorCountryCode);
		for( int i=0; i<lang_major_isoCodeList.length; i++ )
		{
			CountryData data = new CountryData();
            // Every major entry gets the same header string from resources, not a letter taken
            // from its name.
            data.setHeaderName(context.getString(R.string.dontalk_countrycode_selector_major));
            data.setIsoCode(lang_major_isoCodeList[i]);
            data.setCountryName(lang_major_countryNameList[i]);
            data.setCountryCode(lang_major_countryCodeList[i]);
            
            arrMajorCountryData.add(data);
		}
	}
	
	public ArrayList<CountryData> getMajorCountryDataList(Context context)
	{
		// Null is the only signal that the list has not been loaded yet.
		if( arrMajorCountryData == null ) initMajorCountryDataList(context);
		return arrMajorCountryData;
	}
	
	public ArrayList<CountryData> getCountryDataList(Context context)
	{
		if( arrCountryData == null ) initCountryDataList(context);
		return arrCountryData;
	}
	
	/**
	 * Returns true at the first entry whose ISO code equals the argument, and false when the list
	 * is empty or has no match.
	 */
	boolean checkDuplicateData(String isoCode)
	{
		boolean found = false;

		for(CountryData data : arrCountryData) {
			// 주의) String 비교는 반드시 equals를 사용해야 하고, "==" 연산자를 사용하면 결과가 틀리다.
            if(data.getIsoCode().equals(isoCode)) {
            	found = true;
            	break;
            }
        }
		
		return found;
	}
}
