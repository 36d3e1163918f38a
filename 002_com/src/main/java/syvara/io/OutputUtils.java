/*
 * Converts internal annotated features and their peptide identifications into the JAXB object tree
 * for APML, then writes that tree to an XML file. Translating a feature builds its coordinate
 * block and then one APML ppid per annotation. Each ppid in turn pulls in its search scores, its
 * protein hits with sequence locations, and its modifications. One writer places already-built
 * aligned features under an alignment section with a list of sources. The other writer groups
 * plain features into one peak list per distinct source name. Both writers finish in
 * marshalApmlToFile, which first creates the parent folder of the output path.
 */
package syvara.io;

import com.mitaren.general.Utils;
import com.mitaren.jaxb.JaxbUtils;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.Protein;
import syvara.parsers.apml.jaxb.AlignedFeatureType;
import syvara.parsers.apml.jaxb.AlignedFeaturesType;
import syvara.parsers.apml.jaxb.AlignmentType;
import syvara.parsers.apml.jaxb.Apml;
import syvara.parsers.apml.jaxb.DataProcessingType;
import syvara.parsers.apml.jaxb.FeatureType;
import syvara.parsers.apml.jaxb.FeaturesType;
import syvara.parsers.apml.jaxb.ObjectFactory;
import syvara.parsers.apml.jaxb.PeakListType;
import syvara.parsers.apml.jaxb.PpidCollectionType;
import syvara.parsers.apml.jaxb.PpidCollectionType.Ppid;
import syvara.parsers.apml.jaxb.PpidCollectionType.Ppid.Modifications;
import syvara.parsers.apml.jaxb.PpidCollectionType.Ppid.Modifications.Modification;
import syvara.parsers.apml.jaxb.PpidCollectionType.Ppid.Proteins;
import syvara.parsers.apml.jaxb.SequenceLocationType;
import syvara.parsers.apml.jaxb.SequenceLocationsType;
import syvara.parsers.apml.jaxb.SoftwareType;

public class OutputUtils {

	/**
	 * Selector strings for translateInternalFeatureToApmlFeature. Only the peak-list value is
	 * tested there, so any other string, this one included, produces an aligned-feature element.
	 */
	private static final String FEATURE_TYPE_PEAK_LIST = "FEATURE_TYPE_PEAK_LIST";
	private static final String FEATURE_TYPE_PEAK_ALIGNMENT = "FEATURE_TYPE_PEAK_ALIGNMENT";

	/**
	 * Builds one APML feature from an internal feature. featureType picks the concrete JAXB
	 * subclass, and callers cast the result back to that subclass, so a selector that does not
	 * match the caller's cast causes a ClassCastException there.
	 */
	public static FeatureType translateInternalFeatureToApmlFeature(AnnotatedFeatureCoordinate ftr, int featureId,
		String featureType) {

		FeatureType featureApml = null;
		if (featureType.equals(FEATURE_TYPE_PEAK_LIST)) {
			featureApml = new FeaturesType.Feature();
		}
		else {
			featureApml = new AlignedFeatureType.Features.Feature();
		}
		// featureId goes through its decimal string into a BigInteger, so 7 becomes "7" and then
		// 7.
		featureApml.setId(new BigInteger(featureId + ""));

		// general coordinates of the feature
		FeatureType.Coordinate coordFeature = new FeatureType.Coordinate();
		featureApml.setCoordinate(coordFeature);
		coordFeature.setMz(ftr.mz);
		// The feature's rt is stored unchanged here. The same rt is passed to each ppid below,
		// where it is divided by 60 before being stored.
		coordFeature.setRt(Float.parseFloat(ftr.rt + ""));
		coordFeature.setCharge(ftr.getChargeState());
		coordFeature.setApexIntensity((float)ftr.apexIntensity);
		coordFeature.setNormalizedIntensity((float)ftr.normalizedIntensity);
		coordFeature.setIntensity((float)ftr.intensity);

		// write out the current assigned PPIDs to the ApmlObject
		for (int ppidIndex = 0; ppidIndex < ftr.getAnnotations().size(); ppidIndex++) {
			// translate the internal PPID into an APML PPID
			PpidCollectionType.Ppid apmlPpid =
				translateInternalPpidToApmlPpid(ftr.getAnnotations().get(ppidIndex), ftr.rt, ftr.getChargeState(),
					ftr.mz);
			// The Ppids container is created on the first annotation, so a feature with no
			// annotations has no Ppids element. Its count is set once from the full annotation
			// list size, which equals the number of ppids this loop adds.
			if (featureApml.getPpids() == null) {
				featureApml.setPpids(new FeatureType.Ppids());
				featureApml.getPpids().setCount(new BigInteger("" + ftr.getAnnotations().size()));

			}
			featureApml.getPpids().getPpid().add(apmlPpid);
		}
		return featureApml;
	}

	public static AlignedFeatureType.Features.Feature
		translateInternalFeatureToApmlAlignedFeature(AnnotatedFeatureCoordinate ftr,
			int apmlAlignedFeatureId) {
		AlignedFeatureType.Features.Feature featureApml =
			(AlignedFeatureType.Features.Feature)translateInternalFeatureToApmlFeature(ftr, apmlAlignedFeatureId,
				FEATURE_TYPE_PEAK_ALIGNMENT);
		// Only aligned features record the source name on the feature itself. Peak-list features
		// carry their source through the enclosing peak list instead.
		featureApml.setSource(ftr.sourceName);

		return featureApml;
	}

	/**
	 * When assignSourceFeatureTimes is true, rt, charge and precursor m/z come from the ppid's
	 * source feature; otherwise they come from the annotation's own scan values. The -1 starting
	 * values are always overwritten by one of the two branches.
	 */
	public static PpidCollectionType.Ppid translateInternalPpidToApmlPpid(AnnotatedFeatureCoordinate.Ppid ppid,
		boolean assignSourceFeatureTimes) {

		// we may want to assign the source time
		double rt = -1;
		int charge = -1;
		double precursorMz = -1;
		if (assignSourceFeatureTimes) {
			rt = ppid.getSource().rt;
			charge = ppid.getSource().getChargeState();
			precursorMz = ppid.getSource().mz;
		}
		else {
			rt = ppid.getAnnotationSourceScanRt();
			charge = ppid.getAnnotationSourceCharge();
			precursorMz = ppid.getAnnotationSourcePrecursorMz();
		}
		return translateInternalPpidToApmlPpid(ppid, rt, charge, precursorMz);
	}

	public static PpidCollectionType.Ppid translateInternalPpidToApmlPpid(AnnotatedFeatureCoordinate.Ppid ppid,
		double rt, int charge, double precursorMz) {

		// form our new APML ppid
		PpidCollectionType.Ppid apmlPpid = new PpidCollectionType.Ppid();
		apmlPpid.setPeptideSequence(ppid.peptideSequence);
		apmlPpid.setAnnotationSourceType(ppid.getAnnotationSourceType());
		if (ppid.getAnnotationSource() != null) {
			apmlPpid.setAnnotationSource(ppid.getAnnotationSource());
		}

		// The rt is divided by 60 before storing, so 1800 is stored as 30.0.
		apmlPpid.setMs2ScanRt(Float.parseFloat(rt / 60 + ""));
		apmlPpid.setCharge(BigInteger.valueOf(charge));
		apmlPpid.setPrecursorMz(Float.parseFloat(precursorMz + ""));
		apmlPpid.setAnnotationCorrectedDeltaRt(Float.parseFloat(ppid.getAnnotationCorrectedDeltaRt() + ""));
		// A theoretical m/z of exactly 0 counts as unset and leaves the attribute absent.
		if (ppid.theoreticalMz != 0) {
			apmlPpid.setTheoreticalMz(new Float(ppid.theoreticalMz));
		}
		// Search scores and then statistical measures are appended to the same score list. A null
		// list for either would throw a NullPointerException inside getApmlMs2SearchScores.
		apmlPpid.getMs2SearchScore().addAll(getApmlMs2SearchScores(ppid.ms2SearchScores));
		apmlPpid.getMs2SearchScore().addAll(getApmlMs2SearchScores(ppid.ms2SearchStatisticalMeasures));

		// save proteins
		if (ppid.proteins.size() > 0) {
			apmlPpid.setProteins(getApmlProteinHits(ppid));
		}

		// save modifications
		if (ppid.modifications.size() > 0) {
			apmlPpid.setModifications(getApmlModifications(ppid));
		}

		// save rank
		if (ppid.getRank() != -1) {
			// A rank of -1 means no rank, and in that case both the rank and the rank score are
			// omitted.
			apmlPpid.setRank(ppid.getRank());
			apmlPpid.setRankScore(new Float(ppid.getRankScore()));
		}

		return apmlPpid;
	}

	/**
	 * Copies each modification in list order into an APML modification. Terminal positions get a
	 * marker appended to the description.
	 */
	private static Modifications getApmlModifications(AnnotatedFeatureCoordinate.Ppid ppid) {
		Modifications modifications = new Modifications();
		List<Modification> lstModification = new ArrayList<>();
		for (int modIndex = 0; modIndex < ppid.modifications.size(); modIndex++) {
			Modification modification = new Modification();
			modification.setPosition(new BigInteger(ppid.modifications.get(modIndex).position + ""));
			modification.setValue(Float.parseFloat(ppid.modifications.get(modIndex).value + ""));
			modification.setMs2SearchType(ppid.modifications.get(modIndex).ms2SearchType);
			// The description is trimmed before any terminal marker is appended.
			modification.setDescription(ppid.modifications.get(modIndex).description.trim());
			
			// mark terminal modifications by their position codes
			if ("-1".equalsIgnoreCase(ppid.modifications.get(modIndex).position+"")) {
				modification.setDescription(modification.getDescription() + " (C-TERM)");
			}
			else if ("-10".equalsIgnoreCase(ppid.modifications.get(modIndex).position+"")) {
				modification.setDescription(modification.getDescription() + " (N-TERM)");
			}
			
			lstModification.add(modification);
		}
		modifications.getModification().addAll(lstModification);
		return modifications;
	}

	public static Proteins getApmlProteinHits(AnnotatedFeatureCoordinate.Ppid ppid) {
		return getApmlProteinHits(ppid.proteins);
	}

	/**
	 * Each protein gets its accession number and length. Sequence locations are attached only when
	 * at least one exists, so empty location lists produce no element. The protein is added to the
	 * list before its locations are set, which still works because the list holds the same object.
	 */
	public static Proteins getApmlProteinHits(List<Protein> proteins) {

		Proteins apmlProteinCollection = new Proteins();
		List<Proteins.Protein> subList = new ArrayList<>();
		for (int pIndex = 0; pIndex < proteins.size(); pIndex++) {

			Proteins.Protein protein = new Proteins.Protein();
			protein.setAccessionNum(proteins.get(pIndex).getAccessionNum());
			protein.setLength(new Integer(proteins.get(pIndex).sequenceLength));

			// add to sublist
			subList.add(protein);

			// load all the peptide sequence locations
			if (proteins.get(pIndex).peptideSequenceLocations.size() > 0) {
				protein.setSequenceLocations(getApmlSequenceLocations(proteins.get(pIndex)));
			}
		}
		apmlProteinCollection.getProtein().addAll(subList);
		return apmlProteinCollection;
	}

	/**
	 * Copies start, end, substitutions, type and other details of every peptide location, keeping
	 * the protein's location order.
	 */
	public static SequenceLocationsType getApmlSequenceLocations(Protein protein) {

		SequenceLocationsType apmlSequenceLocationCollection = new SequenceLocationsType();
		List<SequenceLocationType> subList = new ArrayList<>();
		for (int locIndex = 0; locIndex < protein.peptideSequenceLocations.size(); locIndex++) {
			// generate the location
			SequenceLocationType apmlSequenceLocation = new SequenceLocationType();
			apmlSequenceLocation.setStart(protein.peptideSequenceLocations.get(locIndex).start);
			apmlSequenceLocation.setEnd(protein.peptideSequenceLocations.get(locIndex).end);
			apmlSequenceLocation.setSubstitutions(protein.peptideSequenceLocations.get(locIndex).getSubstitutions());
			apmlSequenceLocation.setType(protein.peptideSequenceLocations.get(locIndex).type);
			apmlSequenceLocation.setOtherDetails(protein.peptideSequenceLocations.get(locIndex).getOtherDetails());

			// add to sublist
			subList.add(apmlSequenceLocation);
		}
		apmlSequenceLocationCollection.getSequenceLocation().addAll(subList);

		return apmlSequenceLocationCollection;
	}

	/**
	 * Returns a new list with one APML score per internal score, copying name, value and type. An
	 * empty input list gives an empty result.
	 */
	private static Collection<Ppid.Ms2SearchScore>
		getApmlMs2SearchScores(List<AnnotatedFeatureCoordinate.Ms2SearchScore> listMs2SearchScores) {

		List<Ppid.Ms2SearchScore> listComparisonScoreAPML = new ArrayList<>();

		// if we have scores, process them
		for (int i = 0; i < listMs2SearchScores.size(); i++) {

			AnnotatedFeatureCoordinate.Ms2SearchScore comparisonScoreInternal = listMs2SearchScores.get(i);

			// comparisson score
			Ppid.Ms2SearchScore apmlMs2SearchScore = new Ppid.Ms2SearchScore();
			apmlMs2SearchScore.setName(comparisonScoreInternal.name);
			apmlMs2SearchScore.setValue(comparisonScoreInternal.value);
			apmlMs2SearchScore.setType(comparisonScoreInternal.getType());

			listComparisonScoreAPML.add(apmlMs2SearchScore);
		}

		return listComparisonScoreAPML;
	}

	/**
	 * Copies the location array into a list, keeping its order, and delegates to the list-based
	 * writer.
	 */
	public static void writeOutApml(String outputFilePath, List<AlignedFeatureType> outputFeatures,
			String[] sourceLocations, String softwareType, String softwareName) throws JAXBException {

		List<String> locations = new ArrayList<>();
		for (String s: sourceLocations) {
			locations.add(s);
		}

		writeOutApml(outputFilePath, outputFeatures, locations, softwareType, softwareName);
	}

	/**
	 * Builds the root with a single software entry and an alignment section. The alignment section
	 * holds one Source per location, in the given order, followed by the aligned features exactly
	 * as supplied.
	 */
	public static void writeOutApml(String outputFilePath, List<AlignedFeatureType> outputFeatures,
			List<String> sourceLocations, String softwareType, String softwareName) throws JAXBException {

		// instantiate our root object
		Apml apmlObject = new Apml();

		// generate the root of the data processing section and add to parent
		DataProcessingType dataProcessing = new DataProcessingType();
		SoftwareType software = new SoftwareType();
		software.setType(softwareType);
		software.setName(softwareName);

		dataProcessing.getSoftware().add(software);
		apmlObject.setDataProcessing(dataProcessing);

		// generate the root of the alignment processing section
		// and generate the source lists from which the matches
		// were calculated
		Apml.Data data = new Apml.Data();
		apmlObject.setData(data);
		Apml.Data.Alignment apmlAlignment =
			new Apml.Data.Alignment();
		apmlAlignment.setFeatureSourceList(new AlignmentType.FeatureSourceList());
		apmlAlignment.setAlignedFeatures(new AlignedFeaturesType());
		data.setAlignment(apmlAlignment);

		// write out the list of feature sources and the aligned features
		for (int i = 0; i < sourceLocations.size(); i++) {
			// generate the elements to add to the source list
			AlignmentType.FeatureSourceList.Source source =
				new AlignmentType.FeatureSourceList.Source();

			// set attributes
			source.setLocation(sourceLocations.get(i));

			// add to APML
			data.getAlignment().getFeatureSourceList().getSource().add(source);
		}
		// Both counts are taken from the list sizes after the lists are filled, so each count
		// equals the number of child elements written.
		data.getAlignment().getFeatureSourceList().setCount(sourceLocations.size());
		data.getAlignment().getAlignedFeatures().getAlignedFeature().addAll(outputFeatures);
		data.getAlignment().getAlignedFeatures().setCount(new BigInteger("" + outputFeatures.size()));

		// marshal the model to file
		marshalApmlToFile(apmlObject, outputFilePath);

	}

	/**
	 * One peak list is created for each distinct sourceName first. Then every feature is
	 * translated with a running id and appended to the features block of its source.
	 */
	public static void writeOutApmlAsPeakLists(String outputFilePath, List<AnnotatedFeatureCoordinate> outputFeatures,
		String softwareType, String softwareName) throws JAXBException {
		// instantiate our root object
		Apml apmlObject = new Apml();

		// generate the root of the data processing section and add to parent
		DataProcessingType dataProcessing = new DataProcessingType();
		SoftwareType software = new SoftwareType();
		software.setType(softwareType);
		software.setName(softwareName);

		dataProcessing.getSoftware().add(software);
		apmlObject.setDataProcessing(dataProcessing);

		// generate the root of the features list
		Apml.Data data = new Apml.Data();
		apmlObject.setData(data);
		data.setPeakLists(new Apml.Data.PeakLists());

		// peak lists are organized by sources - so we reorganize the output
		List<String> sources = getSourcesList(outputFeatures);
		Map<String, FeaturesType> featuresKeyedBySource = new HashMap<>();
		for (int i = 0; i < sources.size(); i++) {
			PeakListType.PeakList peakList = new PeakListType.PeakList();
			String source = sources.get(i);
			peakList.setSource(source);
			FeaturesType features = new FeaturesType();
			peakList.setFeatures(features);
			
			// add this features block to the hash of features blocks
			featuresKeyedBySource.put(source, features);
			apmlObject.getData().getPeakLists().getPeakList().add(peakList);
		}
		apmlObject.getData().getPeakLists().setCount(new BigInteger(apmlObject.getData().getPeakLists().getPeakList()
			.size() + ""));

		// write out the peak lists per source
		int featureIndex = 0;
		for (AnnotatedFeatureCoordinate feature: outputFeatures) {
			// The counter is incremented before use, so ids start at 1 and are unique across all
			// sources. For example, three features split over two sources get ids 1, 2 and 3.
			featureIndex++;

			// convert this feature list and store it in the appropriate features block
			FeatureType featureAsPeakLists =
				translateInternalFeatureToApmlFeature(feature, featureIndex, FEATURE_TYPE_PEAK_LIST);
			// This lookup always finds a block, because the set of sources was built from this
			// same feature list.
			FeaturesType featuresForSource = featuresKeyedBySource.get(feature.sourceName);

			// add the feature to the features block of its source
			featuresForSource.getFeature().add((FeaturesType.Feature)featureAsPeakLists);
			// The count is reset after every addition, so its final value equals the number of
			// features for that source.
			featuresForSource.setCount(new BigInteger(featuresForSource.getFeature().size() + ""));
		}

		marshalApmlToFile(apmlObject, outputFilePath);
	}

	/**
	 * HashMap keys serve as a set: duplicate source names collapse into one, the order is
	 * unspecified, and a null sourceName yields a single null entry.
	 */
	public static List<String> getSourcesList(List<AnnotatedFeatureCoordinate> apmlPeaks) {
		Map<String, String> masterListOfSources = new HashMap<>();

		// get all the sources used in the list of features
		for (AnnotatedFeatureCoordinate apmlFeature: apmlPeaks) {
			masterListOfSources.put(apmlFeature.sourceName, "");
		}

		// return the distinct sources
		return new ArrayList<>(masterListOfSources.keySet());
	}

	public static void marshalApmlToFile(Apml apmlObject, String outputFilePath) throws JAXBException {
		// make sure the output folder exists, then marshal the object tree
		initWorkingDir(outputFilePath);
		// The marshaller is built per call for the Apml root class, with a new ObjectFactory.
		Marshaller marshaller = JaxbUtils.getNewMarshaller(Apml.class, new ObjectFactory(), true);

		marshaller.marshal(apmlObject, new File(outputFilePath));
	}

	public static void initWorkingDir(String outputFilePath) {
		File f = new File(outputFilePath);
		Utils.makeOutputFolderStructure(f.getParent());
	}
}
