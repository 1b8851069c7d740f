/*
 * Pull-parses the XML data file into DataPoints. It walks every event up to the end of the
 * document and turns the date and value attributes of each dataPoint start tag into one point,
 * with dates read at UTC midnight.
 */
package com.nornetec.haka.datamanipulation.reader;

import android.util.Xml;

import com.nornetec.booga.workload.BaseWorkloadActivity;
import com.nornetec.haka.datamanipulation.model.DataPoint;
import com.nornetec.haka.datamanipulation.model.Source;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads data.xml: &lt;dataPoint date="yyyy-MM-dd" value="number"/&gt; elements in one root element.
 */
public class XmlDataReader extends BaseDataReader {

	public XmlDataReader(BaseWorkloadActivity activity) {
		super(activity, Source.XML, "data.xml", "PCMA_DATA_MANIPULATION_READ_XML");
	}

	@Override
	protected List<DataPoint> read(InputStream in) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		List<DataPoint> points = new ArrayList<>();
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			// Matches dataPoint elements at any depth and skips every other tag, text and end
			// event.
			if (event == XmlPullParser.START_TAG && "dataPoint".equals(parser.getName())) {
				// A missing attribute makes getAttributeValue return null, so parse or
				// Double.valueOf throws and the base reader reports the file as unreadable.
				points.add(new DataPoint(dateFormat.parse(parser.getAttributeValue(null, "date")),
						Double.valueOf(parser.getAttributeValue(null, "value"))));
			}
		}
		return points;
	}
}
