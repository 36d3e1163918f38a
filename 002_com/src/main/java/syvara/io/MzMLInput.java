/*
 * Reads mass spectrometry spectra from mzML files and peptide identifications from mzIdentML
 * files, both unmarshalled with JAXB, and joins them into AnnotatedFeatureCoordinate records. Each
 * mzML/mzIdentML pair is first stored in a map under a shared source-name key, and both halves
 * must be present before the join runs. For each identification result, the join finds the mzML
 * spectrum by the index in its spectrum ID, takes precursor m/z, retention time, charge and
 * optional peaks from it, and attaches peptide identifications with proteins, modifications and
 * scores. The troubleshooter filter and the list of statistical-measure accessions are fixed in
 * the constructor and used for every feature.
 */
package syvara.io;

import com.mitaren.general.FileSet;
import com.mitaren.general.Utils;
import com.mitaren.jaxb.JaxbUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.xml.bind.JAXBException;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ms2SearchScore;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid.Modification;
import syvara.core.entities.Protein;
import syvara.core.entities.SpectrumPeak;
import syvara.parsers.mzidentml.jaxb.AbstractParamType;
import syvara.parsers.mzidentml.jaxb.CVParamType;
import syvara.parsers.mzidentml.jaxb.DBSequenceType;
import syvara.parsers.mzidentml.jaxb.ModificationType;
import syvara.parsers.mzidentml.jaxb.MzIdentMLType;
import syvara.parsers.mzidentml.jaxb.ParamListType;
import syvara.parsers.mzidentml.jaxb.PeptideEvidenceRefType;
import syvara.parsers.mzidentml.jaxb.PeptideEvidenceType;
import syvara.parsers.mzidentml.jaxb.PeptideType;
import syvara.parsers.mzidentml.jaxb.SequenceCollectionType;
import syvara.parsers.mzidentml.jaxb.SpectrumIdentificationItemType;
import syvara.parsers.mzidentml.jaxb.SpectrumIdentificationResultType;
import syvara.parsers.mzidentml.jaxb.SubstitutionModificationType;
import syvara.parsers.mzml.jaxb.BinaryDataArrayType;
import syvara.parsers.mzml.jaxb.MzMLType;
import syvara.parsers.mzml.jaxb.ObjectFactory;
import syvara.parsers.mzml.jaxb.SpectrumType;
import syvara.tool.Troubleshooter;

/**
 * Not thread-bound to any file: every public parse call builds its own map of coupled documents,
 * so an instance can be reused across calls.
 */
public class MzMLInput {
	/**
	 * When null, every translated feature is kept; otherwise only features for which select
	 * returns true reach the result list.
	 */
	private Troubleshooter troubleshooter;
	/**
	 * CV-param accessions that go into the statistical-measures list of a Ppid instead of its
	 * scores; the two lists split the CV params between them.
	 */
	private List<String> statisticalMeasuresNames;
	
	public MzMLInput(Troubleshooter troubleshooter, List<String> statisticalMeasuresNames) {
		this.troubleshooter = troubleshooter;
		this.statisticalMeasuresNames = statisticalMeasuresNames;
	}
	

	/**
	 * Always returns null; this reader keeps no unmarshalled MS1 peak object.
	 */
	public Object getUnmarshalledMsPeaks() {
		return null;
	}

	/**
	 * Always throws, so MS1 peak lists can't be read through this class.
	 */
	public List<AnnotatedFeatureCoordinate> parseAsSimplePeaks(String msOnePeaksFile) throws JAXBException {
		throw new RuntimeException("mzML format not yet supported for MS1 data");
	}

	/**
	 * Supports two modes: in file-set mode, both paths are opened as FileSets and their files are
	 * paired by list position, with each pair keyed by its mzML file name; otherwise the two
	 * single files are keyed by ".". The indices array is passed unchanged to
	 * InputUtils.addFeatureToResult.
	 */
	public List<AnnotatedFeatureCoordinate> parseAsAnnotatedPeaks(String mzMLFile, String mzIdentMLFile, boolean mzMLmzIdentMLfromFileSet,
			int[] featureListInclusiveIndices, boolean spectrumDataMandatory, boolean parseSpectrumPeaks) throws Exception {
		HashMap<String, MzMLMzIdentMLCombi> couplesMap = new HashMap<String, MzMLMzIdentMLCombi>();
		if (mzMLmzIdentMLfromFileSet) {
			FileSet mzMLFileSet = new FileSet(mzMLFile);
			// A file named fileSetFile.xml is dropped from both sets, so it is neither counted nor
			// paired.
			mzMLFileSet.excludeFileName("fileSetFile.xml");
			FileSet mzIdentMLFileSet = new FileSet(mzIdentMLFile);
			mzIdentMLFileSet.excludeFileName("fileSetFile.xml");
			try {
				// Files are paired only by position, so unequal counts are rejected before any
				// file is unmarshalled.
				if (mzMLFileSet.getFileNames().size() != mzIdentMLFileSet.getFileNames().size())
					throw new Exception("The given mzML and mzIdentML datasets are incompatible because they have different number of files");
				
				for (int i = 0; i < mzMLFileSet.getFileNames().size(); i++) {
					// Passing null makes the callee use the mzML file name as the key, so both
					// halves of pair i land in the same map entry.
					unmarshalAndArrangeInCouplesMap(mzMLFileSet.getFileNames().get(i), mzIdentMLFileSet.getFileNames().get(i), couplesMap, null);
				}
			} finally {
				// Runs even when the count check or an unmarshal throws, so both sets are cleaned
				// up on every exit path.
				mzMLFileSet.cleanUp();
				mzIdentMLFileSet.cleanUp();
			}
		} else {
			// A fixed key puts the one pair into a single entry, and "." becomes the sourceName of
			// every feature produced.
			unmarshalAndArrangeInCouplesMap(mzMLFile, mzIdentMLFile, couplesMap, ".");
		}
		return parseAsMzMLAndMzIdentMLAnnotatedPeaks(couplesMap, featureListInclusiveIndices, spectrumDataMandatory, parseSpectrumPeaks);
	}

	/**
	 * Unmarshals the mzML half first and then the mzIdentML half, storing each under the same key.
	 * Any failure in either half is rethrown as a RuntimeException that carries only the original
	 * message.
	 */
	private void unmarshalAndArrangeInCouplesMap(String mzMLFile, String mzIdentMLFile,	Map<String, MzMLMzIdentMLCombi> couplesMap, String sourceName) throws JAXBException {
		try {
			// A fresh unmarshaller is built for each file; the mzML half uses the mzML
			// ObjectFactory.
			MzMLType mzMLItem = (MzMLType)JaxbUtils.getNewUnmarshaller(MzMLType.class, new ObjectFactory()).unmarshal(new File(mzMLFile));
			if(sourceName == null)
				sourceName = new File(mzMLFile).getName();
			addMzMLToCorrectMapLocation(sourceName, mzMLItem, couplesMap);
		} catch (Exception e)	 {
			throw new RuntimeException("Error while parsing MzML file. Make sure your files are really in MzML format; and indexed " +
					"mzML is not (yet) supported. Error: " + e.getMessage());
		}
		try {
			// The mzIdentML half needs the ObjectFactory from its own JAXB package, written out in
			// full because its simple name clashes with the imported mzML one.
			MzIdentMLType mzIdentMLItem = (MzIdentMLType)JaxbUtils.getNewUnmarshaller(MzIdentMLType.class, new syvara.parsers.mzidentml.jaxb.ObjectFactory()).unmarshal(new File(mzIdentMLFile));
			if(sourceName == null) {
				// When the mzML file name was not used as the key, the key comes from the file
				// name of the first SpectraData location. Because the mzML half is always keyed
				// first in this method, this branch only runs if sourceName was null on entry
				// and the mzML step failed before assigning it.
				String name = mzIdentMLItem.getDataCollection().getInputs().getSpectraData().get(0).getLocation();
				sourceName = new File(name).getName();
			}
			addMzIdentMLToCorrectMapLocation(sourceName, mzIdentMLItem, couplesMap);
		} catch (Exception e) {
			throw new RuntimeException("Error while parsing MzIdentML file. Make sure your files are really in MzIdentML format. " +
					"Error: " + e.getMessage());
		}
	}
	
	/**
	 * Gets or creates the couple for the key and sets only its mzML half, so it doesn't matter
	 * whether this runs before or after the mzIdentML half is added. A second mzML under the same
	 * key replaces the first.
	 */
	private void addMzMLToCorrectMapLocation(String sourceName, MzMLType mzMLItem, Map<String, MzMLMzIdentMLCombi> couplesMap) {
		MzMLMzIdentMLCombi couple = couplesMap.get(sourceName);
		if(couple == null)
			couple = new MzMLMzIdentMLCombi();
		couple.mzML = mzMLItem;
		couple.sourceName = sourceName;
		couplesMap.put(sourceName, couple);
	}
	
	/**
	 * Mirror of the mzML variant: sets only the mzIdentML half of the keyed couple, creating the
	 * couple if needed.
	 */
	private void addMzIdentMLToCorrectMapLocation(String sourceName, MzIdentMLType mzIdentMLItem, Map<String, MzMLMzIdentMLCombi> couplesMap) {
		MzMLMzIdentMLCombi couple = couplesMap.get(sourceName);
		if(couple == null)
			couple = new MzMLMzIdentMLCombi();
		couple.mzIdentML = mzIdentMLItem;
		couple.sourceName = sourceName;
		couplesMap.put(sourceName, couple);
	}
	
	/**
	 * Couples are visited in HashMap order, so the order of features across couples is
	 * unspecified; within one couple, features follow the order of the identification results.
	 */
	private List<AnnotatedFeatureCoordinate> parseAsMzMLAndMzIdentMLAnnotatedPeaks(Map<String, MzMLMzIdentMLCombi> couplesMap, 
			int[] featureListInclusiveIndices, boolean spectrumDataMandatory, boolean parseSpectrumPeaks) {
		List<AnnotatedFeatureCoordinate> annoFeatureList = new ArrayList<AnnotatedFeatureCoordinate>();
		
		for (MzMLMzIdentMLCombi couple : couplesMap.values()) {
			// A key with only one half means the two file sets had differently named files, which
			// cannot be joined.
			if(couple.mzIdentML == null || couple.mzML == null)
				throw new RuntimeException("Error while trying to couple the mzIdentML and mzML datasets. The names of the files in both sets are not compatible.");
			if (couple.mzIdentML.getDataCollection()
					.getAnalysisData().getSpectrumIdentificationList().size() > 1)
				System.out.println("WARNING: parsing only first SpectrumIdentificationList item although more are found in your file(s)");
			// Only the first SpectrumIdentificationList is read; the warning above is the only
			// trace of any others.
			List<SpectrumIdentificationResultType> spectrumRecords = couple.mzIdentML.getDataCollection()
				.getAnalysisData().getSpectrumIdentificationList().get(0).getSpectrumIdentificationResult();

			// The search engine name, the mass type and the id index are computed once per couple
			// and shared by all of its results.
			String searchEngineName = getMsMsSearchEngineName(couple.mzIdentML);
			boolean peptideMassesAreMonoisotopic = isMsMsFragmentMassTypeMono(couple.mzIdentML);
			HashMap<String, Object> indexedSequenceCollection = getIndexedSequenceCollection(couple.mzIdentML.getSequenceCollection());
			
			for (int i = 0; i < spectrumRecords.size(); i++) {
				AnnotatedFeatureCoordinate annoFeature = translateToAnnotatedFeatureCoordinate(searchEngineName,
						couple.mzML, spectrumRecords.get(i), indexedSequenceCollection, peptideMassesAreMonoisotopic, spectrumDataMandatory, parseSpectrumPeaks);
				// Set after translation so every feature records which file pair it came from.
				annoFeature.sourceName = couple.sourceName;
				
				if(troubleshooter == null || troubleshooter.select(annoFeature))
					InputUtils.addFeatureToResult(annoFeatureList, annoFeature, featureListInclusiveIndices);
			}
		}		
		return annoFeatureList;
	}
	
	/**
	 * Reads the first SpectrumIdentificationProtocol only. Returns false only when one of its
	 * additional search params is a CVParamType with accession MS:1001255; UserParams and other
	 * accessions leave the result at true.
	 */
	private boolean isMsMsFragmentMassTypeMono(MzIdentMLType mzIdentMLItem) {
		if (mzIdentMLItem.getAnalysisProtocolCollection().getSpectrumIdentificationProtocol().size() > 1)
			System.out.println("WARNING: parsing only first SpectrumIdentificationProtocol item although more are found in your file(s)");
		
    	ParamListType additionalSearchParams = mzIdentMLItem.getAnalysisProtocolCollection().getSpectrumIdentificationProtocol()
    		.get(0).getAdditionalSearchParams();
    	// the additional search params are optional; without them the masses count as monoisotopic
    	if (additionalSearchParams == null)
    		return true;
    	List<AbstractParamType> paramGroupList = additionalSearchParams.getParamGroup();
    	for (int i = 0; i < paramGroupList.size(); i++) {
    		Object paramItem = paramGroupList.get(i);
    		// Exact class comparison, so only plain CVParamType items are checked; subclasses
    		// would be skipped.
    		if (paramItem.getClass().equals(CVParamType.class)) {
    			CVParamType cvParamItem = (CVParamType)paramItem;
    			if (cvParamItem.getAccession().equals("MS:1001255"))
    				return false;
    		}
    	}
		return true;
	}


	/**
	 * Uses the name of the first AnalysisSoftware entry. The default stays in place when the
	 * software list is absent or empty.
	 */
	private String getMsMsSearchEngineName(MzIdentMLType mzIdentMLItem) {
		// default name
		String searchEngineName = "MS/MS search engine";
		
		if (mzIdentMLItem.getAnalysisSoftwareList() != null && 
				mzIdentMLItem.getAnalysisSoftwareList().getAnalysisSoftware().size() > 0)
			searchEngineName = mzIdentMLItem.getAnalysisSoftwareList().getAnalysisSoftware().get(0).getName();
		
		return searchEngineName;
	}
	
	/**
	 * Puts DBSequences, Peptides and PeptideEvidences into one map keyed by id, and callers cast
	 * each lookup to the type they expect. Ids are assumed unique across all three kinds; on a
	 * clash, the entry from the later loop wins (PeptideEvidence over Peptide over DBSequence).
	 */
	private HashMap<String, Object> getIndexedSequenceCollection(SequenceCollectionType sequenceCollItem) {
		HashMap<String, Object> indexedSequenceCollection = new HashMap<String, Object>();
		// index DBSequences
		for (int i = 0; i < sequenceCollItem.getDBSequence().size(); i++) {
			DBSequenceType dbSequenceItem = sequenceCollItem.getDBSequence().get(i);
			indexedSequenceCollection.put(dbSequenceItem.getId(), dbSequenceItem);
		}
		// index Peptides
		for (int i = 0; i < sequenceCollItem.getPeptide().size(); i++) {
			PeptideType peptideItem = sequenceCollItem.getPeptide().get(i);
			indexedSequenceCollection.put(peptideItem.getId(), peptideItem);
		}
		// index PeptideEvidences
		for (int i = 0; i < sequenceCollItem.getPeptideEvidence().size(); i++) {
			PeptideEvidenceType peptideEvidenceItem = sequenceCollItem.getPeptideEvidence().get(i);
			indexedSequenceCollection.put(peptideEvidenceItem.getId(), peptideEvidenceItem);			
		}
		return indexedSequenceCollection;
	}
	
	/**
	 * Builds one feature from one identification result. Spectrum-level values come from the
	 * matched mzML spectrum, and each identification item becomes a Ppid or adds proteins to an
	 * existing one.
	 */
	private AnnotatedFeatureCoordinate translateToAnnotatedFeatureCoordinate(String searchEngineName, MzMLType mzMLItem, 
			SpectrumIdentificationResultType spectrumResult, Map<String, Object> indexedSequenceCollection, boolean peptideMassesAreMonoisotopic,
			boolean spectrumDataMandatory, boolean parseSpectrumPeaks) {
		// Takes the text after "index=" as a position in the mzML spectrum list. For example,
		// "scan=13 index=12" splits into "scan=13 " and "12", which selects the 13th spectrum. An
		// ID without "index=", or with text after the number, fails here.
		int spectrumIndex = Integer.parseInt(spectrumResult.getSpectrumID().split("index=")[1]);
		SpectrumType spectrumItem = mzMLItem.getRun().getSpectrumList().getSpectrum().get(spectrumIndex);
		
		AnnotatedFeatureCoordinate annoFeature = new AnnotatedFeatureCoordinate();
		annoFeature.mz = getMassToCharge(spectrumItem);
		annoFeature.rt = getRetentionTime(spectrumItem, spectrumDataMandatory);
		annoFeature.setChargeState(getChargeState(spectrumItem));
		if(parseSpectrumPeaks)
			annoFeature.spectrum = getSpectrumPeaks(spectrumItem);
		
		// Ppids are merged by their substituted sequence. The first item with a given sequence
		// fixes the mass, charge, modifications and scores, and later items with the same sequence
		// only add proteins. For example, two items for PEPTIDE scoring 50 and then 40 yield one
		// Ppid that keeps score 50 and holds both items' proteins.
		Map<String, Ppid> indexedPPIDAnnotations = new HashMap<String, Ppid>();
		List<SpectrumIdentificationItemType> spectrumIdentItemList = spectrumResult.getSpectrumIdentificationItem();
		List<Ppid> ppidAnnotations = new ArrayList<Ppid>();
		for (int i = 0; i < spectrumIdentItemList.size(); i++) {
			SpectrumIdentificationItemType spectrumIdentItem = spectrumIdentItemList.get(i);
			
			// A missing calculated m/z is stored as 0 rather than failing.
			double calcMH = spectrumIdentItem.getCalculatedMassToCharge() == null ? 0 : spectrumIdentItem.getCalculatedMassToCharge().doubleValue();
			int chargeState = spectrumIdentItem.getChargeState();
			PeptideType peptide = (PeptideType)indexedSequenceCollection.get(spectrumIdentItem.getPeptideRef());
			// Proteins are grouped by accession only within this one item; when merged into an
			// existing Ppid they are appended as separate Protein objects.
			List<Protein> proteins = getProteinHits(searchEngineName, spectrumIdentItem.getPeptideEvidenceRef(), indexedSequenceCollection);
			List<Modification> translatedModifList = getTranslatedModificationsList(searchEngineName, 
					peptide.getModification(), peptideMassesAreMonoisotopic);					
			List<Ms2SearchScore> ms2Scores = getMs2SearchScores(spectrumIdentItem.getParamGroup(), statisticalMeasuresNames);
			List<Ms2SearchScore> ms2StatisticalMeasures = getMs2SearchStatisticalMeasures(spectrumIdentItem.getParamGroup(), statisticalMeasuresNames);
			String pepSequence = getRealPeptideSequence(peptide);
			Ppid newPPID = indexedPPIDAnnotations.get(pepSequence);
			if (newPPID == null) {
				newPPID = new Ppid(pepSequence, calcMH, chargeState,
						proteins, translatedModifList, ms2Scores, ms2StatisticalMeasures);	
				ppidAnnotations.add(newPPID);
				indexedPPIDAnnotations.put(pepSequence, newPPID);
			} else {
				// Merging only extends the protein list; the mass, charge, modifications and
				// scores of this later item are not kept.
				newPPID.proteins.addAll(proteins);
			}
		}
		annoFeature.addParsedAnnotations(ppidAnnotations, annoFeature, false);
		return annoFeature;
	}
	
	/**
	 * Applies each substitution in list order, each one to the result of the previous. The 1-based
	 * file location is shifted to a 0-based index, so location 3 is passed as 2.
	 */
	private String getRealPeptideSequence(PeptideType peptideItem) {
		String sequence = peptideItem.getPeptideSequence();
		
		List<SubstitutionModificationType> substitutionList = peptideItem.getSubstitutionModification();
		for(SubstitutionModificationType substitutionModif: substitutionList) {
			sequence = Utils.replaceAtLocation(sequence, substitutionModif.getLocation().intValue()-1, substitutionModif.getReplacementResidue());
		}
		
		return sequence;
	}

	/**
	 * Returns an empty list when the peptide has no modification list. The mass delta is taken
	 * from the monoisotopic or the average attribute according to the protocol's mass type, and
	 * the other attribute is ignored.
	 */
	private List<Modification> getTranslatedModificationsList(String searchEngineName, 
			List<ModificationType> modifList, boolean peptideMassesAreMonoisotopic) {
		List<Modification> translatedModifList = new ArrayList<Modification>();
		if (modifList != null) {
			for (int i = 0; i < modifList.size(); i++) {
				Modification modifItem = new Modification();
				// The location is copied as given, with no one-position shift as in the
				// substitution handling.
				modifItem.position = modifList.get(i).getLocation();
				// The attribute matching the mass type must be present; a modification filled only
				// with the other kind of delta stops the whole parse.
				if ((peptideMassesAreMonoisotopic && modifList.get(i).getMonoisotopicMassDelta() == null) || 
					(!peptideMassesAreMonoisotopic && modifList.get(i).getAvgMassDelta() == null)) 
					throw new RuntimeException("Unexpected error: correct massdelta attribute not filled in Peptide/Modification. " +
						"Expected " + (peptideMassesAreMonoisotopic ? "monoisotopicMassDelta " : "avgMassDelta ") + "attribute to be filled");
				modifItem.value = peptideMassesAreMonoisotopic ? 
						modifList.get(i).getMonoisotopicMassDelta() : modifList.get(i).getAvgMassDelta();
				List<CVParamType> detailsList = modifList.get(i).getCvParam();
				// Joins the CV param names, each followed by ";", so names a and b give "a;b;" and
				// an empty list gives "".
				modifItem.description = "";
				for (int k = 0; k < detailsList.size(); k++) {
					modifItem.description += detailsList.get(k).getName() + ";";
				}
				
				modifItem.ms2SearchType = searchEngineName;
				translatedModifList.add(modifItem);
			}
		}
		return translatedModifList;
	}		


	/**
	 * Resolves each evidence ref to its PeptideEvidence, then to that evidence's DBSequence and
	 * Peptide. Evidences are grouped into one Protein per accession, in first-seen order; for
	 * example, refs on accessions P1, P2, P1 yield two proteins, with P1 holding two sequence
	 * locations.
	 */
	private List<Protein> getProteinHits(String searchEngineName, List<PeptideEvidenceRefType> peptideEvidenceRefList, Map<String, Object> indexedSequenceCollection) {
		List<Protein> proteins = new ArrayList<Protein>();
		Map<String, Protein> indexedProteins = new HashMap<String, Protein>();
		
		for (int i = 0; i < peptideEvidenceRefList.size(); i++) {
			PeptideEvidenceRefType peptideEvidenceRef = peptideEvidenceRefList.get(i);
			PeptideEvidenceType peptideEvidence = (PeptideEvidenceType)indexedSequenceCollection.get(peptideEvidenceRef.getPeptideEvidenceRef());
			DBSequenceType dbSequence = (DBSequenceType)indexedSequenceCollection.get(peptideEvidence.getDBSequenceRef());
			// The peptide comes from the evidence's own peptide ref, not from the identification
			// item's.
			PeptideType peptide = (PeptideType)indexedSequenceCollection.get(peptideEvidence.getPeptideRef());

			Protein protein = indexedProteins.get(dbSequence.getAccession());
			if (protein == null) {
				protein = new Protein();
				indexedProteins.put(dbSequence.getAccession(), protein);
				proteins.add(protein);
				protein.setAccessionNum(dbSequence.getAccession());
				// The accession and length are set only when the Protein is first created for that
				// accession.
				protein.sequenceLength = dbSequence.getLength();
			}
			protein.peptideSequenceLocations.add(getTranslatedSequenceLocation(searchEngineName, peptideEvidence, peptide));						
		}
		return proteins;
	}

	/**
	 * The type is the search engine name, and the other details hold the unsubstituted peptide
	 * sequence, e.g. "protein_subsequence=PEPTIDE".
	 */
	private Protein.PeptideSequenceLocation getTranslatedSequenceLocation(String searchEngineName, PeptideEvidenceType peptideEvidence, PeptideType peptide) {
		Protein.PeptideSequenceLocation newLocation = new Protein.PeptideSequenceLocation();
		newLocation.start = peptideEvidence.getStart();
		newLocation.end = peptideEvidence.getEnd();
		newLocation.setSubstitutions(getSubstitutionsString(peptide.getSubstitutionModification()));
		newLocation.type = searchEngineName;
		newLocation.setOtherDetails("protein_subsequence=" + peptide.getPeptideSequence());
		
		return newLocation;
	}


	/**
	 * Each entry has the form original}replacement(location); followed by ";". For example, A
	 * replaced by K at location 3 gives "A}K(3);". The location is printed as stored in the file,
	 * and an empty list gives "".
	 */
	public String getSubstitutionsString(List<SubstitutionModificationType> subsList) {
		String subs = "";
		for(SubstitutionModificationType subItem: subsList) {
			// xxxx}yyyy(pos)
			subs += subItem.getOriginalResidue() + "}" + subItem.getReplacementResidue() + 
				"(" + subItem.getLocation() + ");";
		}
		
		return subs;
	}
	
	/**
	 * Keeps every CV param whose accession is not in the ignore list; a null list keeps them all.
	 * The name is the accession, the type is the CV name and the value is the raw string. Non-CV
	 * params are skipped.
	 */
	private List<AnnotatedFeatureCoordinate.Ms2SearchScore> getMs2SearchScores(List<AbstractParamType> paramList, List<String> measuresToIgnore) {
		List<AnnotatedFeatureCoordinate.Ms2SearchScore> scores = new ArrayList<AnnotatedFeatureCoordinate.Ms2SearchScore>();
		for (int i = 0; i < paramList.size(); i++) {
			Object paramItem = paramList.get(i);
			if (paramItem.getClass().equals(CVParamType.class)) {
				CVParamType cvParamItem = (CVParamType)paramItem;
				Ms2SearchScore scoreItem = new Ms2SearchScore();
				scoreItem.name = cvParamItem.getAccession();
				// for now, don't parse these "statistical measures" here
				if(measuresToIgnore != null && measuresToIgnore.contains(scoreItem.name))
					continue;
				scoreItem.setType(cvParamItem.getName());
				scoreItem.value = cvParamItem.getValue();
				scores.add(scoreItem);
			}
		}
		return scores;
	}
	
	/**
	 * The complement of getMs2SearchScores: keeps only the CV params whose accession is in the
	 * list, and a null list keeps none.
	 */
	private List<AnnotatedFeatureCoordinate.Ms2SearchScore> getMs2SearchStatisticalMeasures(List<AbstractParamType> paramList, List<String> measuresToSelect) {
		List<AnnotatedFeatureCoordinate.Ms2SearchScore> scores = new ArrayList<AnnotatedFeatureCoordinate.Ms2SearchScore>();
		for (int i = 0; i < paramList.size(); i++) {
			Object paramItem = paramList.get(i);
			if (paramItem.getClass().equals(CVParamType.class)) {
				CVParamType cvParamItem = (CVParamType)paramItem;
				Ms2SearchScore scoreItem = new Ms2SearchScore();
				scoreItem.name = cvParamItem.getAccession();
				// only the selected "statistical measures" are parsed here
				if(measuresToSelect == null || !measuresToSelect.contains(scoreItem.name))
					continue;
				scoreItem.setType(cvParamItem.getName());
				scoreItem.value = cvParamItem.getValue();
				scores.add(scoreItem);
			}
		}
		return scores;
	}

	/**
	 * Reads the mandatory "selected ion m/z" CV param of the first selected ion of the first
	 * precursor. A missing spectrum or precursor list means the mzIdentML index doesn't fit this
	 * mzML.
	 */
	private double getMassToCharge(SpectrumType spectrumItem) {
		if (spectrumItem != null && spectrumItem.getPrecursorList() != null) {
			if (spectrumItem.getPrecursorList().getPrecursor().size() > 1)
				System.out.println("WARNING: parsing only first Precursor item although more are found in your file(s)");
			
	    	List<syvara.parsers.mzml.jaxb.CVParamType> paramList = spectrumItem.getPrecursorList().getPrecursor().get(0)
	    		.getSelectedIonList().getSelectedIon().get(0).getCvParam();
	    	// if missing, throw error:
	    	syvara.parsers.mzml.jaxb.CVParamType param = getParamByName(paramList, "selected ion m/z", true);
			return Double.parseDouble(param.getValue());
		} else {
			throw new RuntimeException("Unexpected error while searching for the mzML spectrum. Make sure the mzML data is the " +
					"same as the data submitted to the peptide identification tool");
		}
	}
	
	/**
	 * Reads the optional "charge state" of the first selected ion and returns 0 when it is absent.
	 * Values may be written as integers or with a zero fraction.
	 */
	private int getChargeState(SpectrumType spectrumItem) {
		if (spectrumItem != null && spectrumItem.getPrecursorList() != null) {
	    	List<syvara.parsers.mzml.jaxb.CVParamType> paramList = spectrumItem.getPrecursorList().getPrecursor().get(0)
	    		.getSelectedIonList().getSelectedIon().get(0).getCvParam();
	    	// if missing, return 0:
	    	syvara.parsers.mzml.jaxb.CVParamType param = getParamByName(paramList, "charge state", false);
			if (param != null) {
				String chargeState = param.getValue();
				// value has one weird format - allow both types
				if (chargeState.contains(".")) {
					// split takes a regex, so the dot must be escaped. For example, "3.0" gives
					// fraction "0" and charge 3, while "2.5" is rejected.
					if (!chargeState.split("\\.")[1].equals("0"))
						throw new RuntimeException("Invalid charge state " + chargeState);
					chargeState = chargeState.split("\\.")[0];
				}
				return Integer.parseInt(chargeState);
			} else
				return 0;
		} else {
			throw new RuntimeException("Unexpected error while searching for the mzML spectrum. Make sure the mzML data is the " +
					"same as the data submitted to the peptide identification tool");
		}
	}
	
	/**
	 * Returns seconds: a "scan start time" of 1.5 in minutes gives 90.0. When the param is absent,
	 * this throws if spectrum data is mandatory and returns 0.0 otherwise. Units other than minute
	 * or second are rejected.
	 */
	private double getRetentionTime(SpectrumType spectrumItem, boolean spectrumDataMandatory) {
		// The guard checks the precursor list, although the value itself is read from the first
		// Scan of the scan list.
		if (spectrumItem != null && spectrumItem.getPrecursorList() != null) {
			
	    	if (spectrumItem.getScanList().getScan().size() > 1)
				System.out.println("WARNING: parsing only first Scan item from each ScanList although more are found in your file(s)");

			List<syvara.parsers.mzml.jaxb.CVParamType> paramList = spectrumItem.getScanList().getScan().get(0).getCvParam();
			// if missing and not mandatory, return 0.0:
    		syvara.parsers.mzml.jaxb.CVParamType param = getParamByName(paramList, "scan start time", spectrumDataMandatory);
			if (param == null)
				return 0.0;
    		if (param.getUnitName().equals("minute"))
				return Double.parseDouble(param.getValue()) * 60;
    		else if (param.getUnitName().equals("second"))
    			return Double.parseDouble(param.getValue());
    		else
    			throw new RuntimeException("Unexpected time format in scanList/scan cvParam: " + param.getUnitName());
		} else {
			throw new RuntimeException("Unexpected error while searching for the mzML spectrum. Make sure the mzML data is the " +
					"same as the data submitted to the peptide identification tool");
		}
	}

	/**
	 * Decodes the m/z and intensity arrays and pairs them element by element into peaks. Both
	 * arrays must decode to exactly defaultArrayLength values, e.g. 100 peaks from 800 bytes of
	 * 64-bit m/z data.
	 */
	private SpectrumPeak[] getSpectrumPeaks(SpectrumType spectrumItem) {
    	List<BinaryDataArrayType> bufList = spectrumItem.getBinaryDataArrayList().getBinaryDataArray();
    	
    	syvara.parsers.mzml.jaxb.CVParamType mzType = null, intensitiesType = null;
    	boolean intensitiesBufCompressed = false, mzBufCompressed = false;
    	int intensitiesBufBit = 0, mzBufBit = 0;
    	byte[] intensitiesBuf = null, mzBuf = null;
    	// The first array tagged "m/z array" and the first tagged "intensity array" are used, and
    	// each array's bit width and compression are read from its own cvParams. The same array can
    	// only be taken as one of the two by having both tags.
    	for (BinaryDataArrayType bufItem: bufList) {
    		List<syvara.parsers.mzml.jaxb.CVParamType> bufCVParamList = bufItem.getCvParam();
    		if (mzType == null) {
    			mzType = getParamByName(bufCVParamList, "m/z array", false);
    			if (mzType != null) {
       				// Without a "64-bit float" param, the array is decoded as 32-bit floats.
       				mzBufBit = getParamByName(bufCVParamList, "64-bit float", false) != null ? 64: 32;
       				mzBufCompressed = getParamByName(bufCVParamList, "zlib compression", false) != null;
        			mzBuf = bufItem.getBinary();
    			}
    		}
    		if (intensitiesType == null) {
    			intensitiesType = getParamByName(bufCVParamList, "intensity array", false);
    			if (intensitiesType != null) {
    				intensitiesBufBit = getParamByName(bufCVParamList, "64-bit float", false) != null ? 64: 32;
    				intensitiesBufCompressed = getParamByName(bufCVParamList, "zlib compression", false) != null;
    				intensitiesBuf = bufItem.getBinary();
    			}
    		}
    	}
    	// Both arrays are required; a spectrum with only one of them stops the parse.
    	if (mzBuf == null || intensitiesBuf == null)
			throw new RuntimeException("Error while parsing the m/z and intensity arrays from mzML.");
    	int arrayLength = spectrumItem.getDefaultArrayLength();
    	
    	double[] mzArray = getDecodedArray(mzBuf, mzBufBit, mzBufCompressed);
		double[] intensities = getDecodedArray(intensitiesBuf, intensitiesBufBit, intensitiesBufCompressed);
		if (mzArray.length != arrayLength || intensities.length != arrayLength)
			throw new RuntimeException("Error while parsing the m/z and intensity arrays from mzML. Not the expected length");
		
		// now transform to SpectrumPeak objects
		SpectrumPeak[] spectrum = new SpectrumPeak[arrayLength];
		for (int index=0; index < mzArray.length; index++) {
			spectrum[index] = new SpectrumPeak(mzArray[index], intensities[index]);
		}
		return spectrum;
	}

	/**
	 * Takes the raw bytes of a binary array and returns them as doubles. For compressed data, the
	 * zlib output buffer is ten times the input length, and the buffer view is limited to the
	 * count inflate returns. For example, 400 compressed bytes with 800 inflated bytes give 100
	 * doubles at 64 bits.
	 */
	private double[] getDecodedArray(byte[] buf, int bits, boolean compressed) {
		double[] bufDecodedArray;
		ByteBuffer bb = ByteBuffer.wrap(buf);
		
		if (compressed) {
		    Inflater inflater = new Inflater();   
		    inflater.setInput(buf);
	        byte[] result = new byte[bb.capacity()*10];
	        try {
				bb = ByteBuffer.wrap(result, 0, inflater.inflate(result));
			} catch (DataFormatException exc) {
				throw new RuntimeException("Failed to decompress spectra data.", exc);
			}
		}
		
	    // mzML binary arrays are little-endian, while ByteBuffer defaults to big-endian. The order
	    // must be set before the typed views are created, because each view takes the order in
	    // effect at creation.
	    bb.order(ByteOrder.LITTLE_ENDIAN);
		
		if (bits == 64) {
			// Each asDoubleBuffer call creates a fresh view starting at position 0, so the second
			// view reads from the start. Its capacity is the remaining bytes divided by 8, and
			// trailing bytes that don't fill a value are ignored.
			bufDecodedArray = new double[bb.asDoubleBuffer().capacity()];
			bb.asDoubleBuffer().get(bufDecodedArray);	
		} else {
			FloatBuffer fb = bb.asFloatBuffer();
			// 32-bit floats are widened to doubles one by one; the capacity is the remaining bytes
			// divided by 4.
			bufDecodedArray = new double[fb.capacity()];
			for(int index = 0; index < fb.capacity(); index++)
				bufDecodedArray[index] = fb.get(index);
		}
		return bufDecodedArray;
	}

	
	/**
	 * Returns the first param whose name matches exactly, by CV name and not by accession. When
	 * none matches, it throws if mandatory and returns null otherwise, so optional callers must
	 * check for null.
	 */
	private syvara.parsers.mzml.jaxb.CVParamType getParamByName(List<syvara.parsers.mzml.jaxb.CVParamType> paramList, String name, boolean mandatory) {
		for (int i = 0; i < paramList.size(); i++) {
			syvara.parsers.mzml.jaxb.CVParamType paramItem = paramList.get(i);
			if (paramItem.getName().equals(name))
				return paramItem;
		}
		if(mandatory)
			throw new RuntimeException("MzML input error: cvParam item not found for name: " + name);
		else
			return null;
	}
	

	/**
	 * Holds one mzML document and one mzIdentML document under a source key. Either half may be
	 * null until both adds have run, and the join checks that both are set.
	 */
	private class MzMLMzIdentMLCombi {
		String sourceName;
		MzMLType mzML;
		MzIdentMLType mzIdentML;
	}

}
