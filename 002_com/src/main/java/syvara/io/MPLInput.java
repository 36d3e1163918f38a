package syvara.io;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.tool.Troubleshooter;

/**
 * Reads an MPL file, MZmine 2's XML peak list: raw_file entries (id and name) and rows of peaks,
 * each peak naming its raw file by column_id; rt is in seconds.
 */
public class MPLInput {
	private Troubleshooter troubleshooter;
	private Document document;

	public MPLInput(Troubleshooter troubleshooter) {
		this.troubleshooter = troubleshooter;
	}

	public Document getUnmarshalledMsPeaks() {
		return document;
	}

	/**
	 * @return one feature per peak, its source the name of its raw file
	 */
	public List<AnnotatedFeatureCoordinate> parseAsSimplePeaks(String file) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Any read or parse failure is rethrown unchecked, naming the file.
			document = factory.newDocumentBuilder().parse(new File(file));
		} catch (Exception e) {
			throw new RuntimeException("Error while parsing MPL file [" + file + "]: " + e.getMessage(), e);
		}
		Map<String, String> rawFileNames = new HashMap<String, String>();
		// Tags are found at any depth in the document.
		NodeList rawFiles = document.getElementsByTagName("raw_file");
		for (int i = 0; i < rawFiles.getLength(); i++) {
			Element rawFile = (Element) rawFiles.item(i);
			rawFileNames.put(rawFile.getAttribute("id"),
					rawFile.getElementsByTagName("name").item(0).getTextContent().trim());
		}
		List<AnnotatedFeatureCoordinate> features = new ArrayList<AnnotatedFeatureCoordinate>();
		NodeList peaks = document.getElementsByTagName("peak");
		for (int i = 0; i < peaks.getLength(); i++) {
			Element peak = (Element) peaks.item(i);
			AnnotatedFeatureCoordinate feature = new AnnotatedFeatureCoordinate();
			// A column_id without a matching raw_file gives a null source name.
			feature.sourceName = rawFileNames.get(peak.getAttribute("column_id"));
			// mz, rt, height and area must be present: a missing attribute reads as empty text and
			// parseDouble throws.
			feature.mz = Double.parseDouble(peak.getAttribute("mz"));
			feature.rt = Double.parseDouble(peak.getAttribute("rt"));
			// Height is taken as apex intensity and area as intensity; charge and normalized
			// intensity stay 0.
			feature.apexIntensity = Double.parseDouble(peak.getAttribute("height"));
			feature.intensity = Double.parseDouble(peak.getAttribute("area"));
			if (troubleshooter == null || troubleshooter.select(feature)) {
				features.add(feature);
			}
		}
		return features;
	}
}
