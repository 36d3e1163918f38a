/*
 * Stand-in for the X!Tandem to mzIdentML converter library uk.ac.liv.mzidconverters.Tandem2mzid,
 * which no registry serves. It is a small replacement written for this project, with only the
 * constructor that DBSearchResultConverterThread calls: it reads the X!Tandem output XML and writes
 * mzIdentML 1.1 with the generated syvara.parsers.mzidentml.jaxb classes (analysis software,
 * search database and spectra data inputs, the identification protocol, the sequence collection and
 * one SpectrumIdentificationResult per spectrum with its expect and hyperscore values). Fragmentation
 * data are left out, whatever outputFragmentation asks.
 */
package uk.ac.liv.mzidconverters;

import com.mitaren.general.MzUtils;
import com.mitaren.jaxb.JaxbUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import syvara.parsers.mzidentml.jaxb.AnalysisCollectionType;
import syvara.parsers.mzidentml.jaxb.AnalysisDataType;
import syvara.parsers.mzidentml.jaxb.AnalysisProtocolCollectionType;
import syvara.parsers.mzidentml.jaxb.AnalysisSoftwareListType;
import syvara.parsers.mzidentml.jaxb.AnalysisSoftwareType;
import syvara.parsers.mzidentml.jaxb.CVListType;
import syvara.parsers.mzidentml.jaxb.CVParamType;
import syvara.parsers.mzidentml.jaxb.CvType;
import syvara.parsers.mzidentml.jaxb.DBSequenceType;
import syvara.parsers.mzidentml.jaxb.DataCollectionType;
import syvara.parsers.mzidentml.jaxb.FileFormatType;
import syvara.parsers.mzidentml.jaxb.InputSpectraType;
import syvara.parsers.mzidentml.jaxb.InputsType;
import syvara.parsers.mzidentml.jaxb.ModificationType;
import syvara.parsers.mzidentml.jaxb.MzIdentMLType;
import syvara.parsers.mzidentml.jaxb.ObjectFactory;
import syvara.parsers.mzidentml.jaxb.ParamListType;
import syvara.parsers.mzidentml.jaxb.PeptideEvidenceRefType;
import syvara.parsers.mzidentml.jaxb.PeptideEvidenceType;
import syvara.parsers.mzidentml.jaxb.PeptideType;
import syvara.parsers.mzidentml.jaxb.SearchDatabaseRefType;
import syvara.parsers.mzidentml.jaxb.SearchDatabaseType;
import syvara.parsers.mzidentml.jaxb.SequenceCollectionType;
import syvara.parsers.mzidentml.jaxb.SpectraDataType;
import syvara.parsers.mzidentml.jaxb.SpectrumIDFormatType;
import syvara.parsers.mzidentml.jaxb.SpectrumIdentificationItemType;
import syvara.parsers.mzidentml.jaxb.SpectrumIdentificationListType;
import syvara.parsers.mzidentml.jaxb.SpectrumIdentificationProtocolType;
import syvara.parsers.mzidentml.jaxb.SpectrumIdentificationResultType;
import syvara.parsers.mzidentml.jaxb.SpectrumIdentificationType;

public class Tandem2mzid {

	private SequenceCollectionType sequences = new SequenceCollectionType();
	private Map<String, Object> sequenceItems = new HashMap<String, Object>();

	/**
	 * @param databaseFileFormatAccession the CV accession of the search database's file format
	 * @param spectraFileFormatAccession the CV accession of the spectra file's format
	 * @param isMs2SpectrumIdStartingAtZero whether the spectrum ids written (index=N) count from 0,
	 *            as mzML indexes its spectra; X!Tandem numbers them from 1
	 */
	public Tandem2mzid(String xTandemFile, String resultFile, String databaseFileFormatAccession,
			String spectraFileFormatAccession, boolean isMs2SpectrumIdStartingAtZero, boolean outputFragmentation)
			throws Exception {
		Element bioml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xTandemFile))
				.getDocumentElement();
		MzIdentMLType mzIdentML = new MzIdentMLType();
		mzIdentML.setId("X!Tandem_" + new File(xTandemFile).getName());
		mzIdentML.setVersion("1.1.0");
		mzIdentML.setCvList(new CVListType());
		mzIdentML.getCvList().getCv().add(cv("PSI-MS", "Proteomics Standards Initiative Mass Spectrometry Vocabularies",
				"http://psidev.cvs.sourceforge.net/viewvc/*checkout*/psidev/psi/psi-ms/mzML/controlledVocabulary/psi-ms.obo"));
		mzIdentML.getCvList().getCv().add(cv("UNIMOD", "UNIMOD", "http://www.unimod.org/obo/unimod.obo"));

		AnalysisSoftwareType software = new AnalysisSoftwareType();
		software.setId("xtandem");
		software.setName("X!Tandem");
		mzIdentML.setAnalysisSoftwareList(new AnalysisSoftwareListType());
		mzIdentML.getAnalysisSoftwareList().getAnalysisSoftware().add(software);

		Map<String, String> parameters = new HashMap<String, String>();
		NodeList notes = bioml.getElementsByTagName("note");
		for (int i = 0; i < notes.getLength(); i++) {
			Element note = (Element) notes.item(i);
			if ("input".equals(note.getAttribute("type"))) {
				parameters.put(note.getAttribute("label"), note.getTextContent().trim());
			}
		}

		SearchDatabaseType database = new SearchDatabaseType();
		database.setId("SearchDB_1");
		NodeList databaseFiles = bioml.getElementsByTagName("file");
		database.setLocation(databaseFiles.getLength() > 0 ? ((Element) databaseFiles.item(0)).getAttribute("URL")
				: parameters.get("protein, taxon"));
		database.setFileFormat(new FileFormatType());
		database.getFileFormat().setCvParam(cvParam(databaseFileFormatAccession, "database file format", null));
		SpectraDataType spectraData = new SpectraDataType();
		spectraData.setId("SID_1");
		// X!Tandem labels its output "models from '<spectra file>'"
		spectraData.setLocation(parameters.getOrDefault("spectrum, path",
				bioml.getAttribute("label").replaceFirst("^models from '(.*)'$", "$1")));
		spectraData.setFileFormat(new FileFormatType());
		spectraData.getFileFormat().setCvParam(cvParam(spectraFileFormatAccession, "spectra file format", null));
		spectraData.setSpectrumIDFormat(new SpectrumIDFormatType());
		spectraData.getSpectrumIDFormat().setCvParam(cvParam("MS:1000774", "multiple peak list nativeID format", null));
		mzIdentML.setDataCollection(new DataCollectionType());
		mzIdentML.getDataCollection().setInputs(new InputsType());
		mzIdentML.getDataCollection().getInputs().getSearchDatabase().add(database);
		mzIdentML.getDataCollection().getInputs().getSpectraData().add(spectraData);

		SpectrumIdentificationProtocolType protocol = new SpectrumIdentificationProtocolType();
		protocol.setId("SearchProtocol_1");
		protocol.setAnalysisSoftwareRef(software.getId());
		protocol.setAdditionalSearchParams(new ParamListType());
		protocol.getAdditionalSearchParams().getParamGroup().add(cvParam("MS:1001211", "parent mass type mono", null));
		protocol.getAdditionalSearchParams().getParamGroup().add(cvParam("MS:1001256", "fragment mass type mono", null));
		mzIdentML.setAnalysisProtocolCollection(new AnalysisProtocolCollectionType());
		mzIdentML.getAnalysisProtocolCollection().getSpectrumIdentificationProtocol().add(protocol);

		SpectrumIdentificationListType results = new SpectrumIdentificationListType();
		results.setId("SI_LIST_1");
		NodeList groups = bioml.getElementsByTagName("group");
		for (int i = 0; i < groups.getLength(); i++) {
			Element group = (Element) groups.item(i);
			if (!"model".equals(group.getAttribute("type"))) {
				continue;
			}
			int spectrumNumber = Integer.parseInt(group.getAttribute("id"));
			int charge = Integer.parseInt(group.getAttribute("z"));
			SpectrumIdentificationResultType result = new SpectrumIdentificationResultType();
			result.setId("SIR_" + spectrumNumber);
			result.setSpectraDataRef(spectraData.getId());
			result.setSpectrumID("index=" + (isMs2SpectrumIdStartingAtZero ? spectrumNumber - 1 : spectrumNumber));
			double experimentalMz = MzUtils.getMzValues(Double.parseDouble(group.getAttribute("mh")), new int[] { charge })[0];
			Map<String, SpectrumIdentificationItemType> itemsOfPeptide = new HashMap<String, SpectrumIdentificationItemType>();
			NodeList domains = group.getElementsByTagName("domain");
			for (int d = 0; d < domains.getLength(); d++) {
				Element domain = (Element) domains.item(d);
				Element protein = (Element) domain.getParentNode().getParentNode();
				PeptideType peptide = getPeptide(domain);
				SpectrumIdentificationItemType item = itemsOfPeptide.get(peptide.getId());
				if (item == null) {
					item = new SpectrumIdentificationItemType();
					item.setId("SII_" + spectrumNumber + "_" + (itemsOfPeptide.size() + 1));
					item.setRank(1);
					item.setPassThreshold(true);
					item.setChargeState(charge);
					item.setExperimentalMassToCharge(experimentalMz);
					item.setCalculatedMassToCharge(MzUtils.getMzValues(Double.parseDouble(domain.getAttribute("mh")), new int[] { charge })[0]);
					item.setPeptideRef(peptide.getId());
					item.getParamGroup().add(cvParam("MS:1001330", "X!Tandem:expect", domain.getAttribute("expect")));
					item.getParamGroup().add(cvParam("MS:1001331", "X!Tandem:hyperscore", domain.getAttribute("hyperscore")));
					itemsOfPeptide.put(peptide.getId(), item);
					result.getSpectrumIdentificationItem().add(item);
				}
				PeptideEvidenceRefType evidenceRef = new PeptideEvidenceRefType();
				evidenceRef.setPeptideEvidenceRef(getPeptideEvidence(domain, protein, peptide, database).getId());
				item.getPeptideEvidenceRef().add(evidenceRef);
			}
			results.getSpectrumIdentificationResult().add(result);
		}
		mzIdentML.getDataCollection().setAnalysisData(new AnalysisDataType());
		mzIdentML.getDataCollection().getAnalysisData().getSpectrumIdentificationList().add(results);
		mzIdentML.setSequenceCollection(sequences);

		SpectrumIdentificationType identification = new SpectrumIdentificationType();
		identification.setId("SpecIdent_1");
		identification.setSpectrumIdentificationListRef(results.getId());
		identification.setSpectrumIdentificationProtocolRef(protocol.getId());
		InputSpectraType inputSpectra = new InputSpectraType();
		inputSpectra.setSpectraDataRef(spectraData.getId());
		identification.getInputSpectra().add(inputSpectra);
		SearchDatabaseRefType databaseRef = new SearchDatabaseRefType();
		databaseRef.setSearchDatabaseRef(database.getId());
		identification.getSearchDatabaseRef().add(databaseRef);
		mzIdentML.setAnalysisCollection(new AnalysisCollectionType());
		mzIdentML.getAnalysisCollection().getSpectrumIdentification().add(identification);

		ObjectFactory objectFactory = new ObjectFactory();
		JaxbUtils.getNewMarshaller(MzIdentMLType.class, objectFactory, true)
				.marshal(objectFactory.createMzIdentML(mzIdentML), new File(resultFile));
	}

	/**
	 * One Peptide per sequence and set of modifications; modification locations count from 1 within
	 * the peptide.
	 */
	private PeptideType getPeptide(Element domain) {
		String id = domain.getAttribute("seq");
		int start = Integer.parseInt(domain.getAttribute("start"));
		PeptideType peptide = new PeptideType();
		peptide.setPeptideSequence(domain.getAttribute("seq"));
		NodeList aminoAcids = domain.getElementsByTagName("aa");
		for (int i = 0; i < aminoAcids.getLength(); i++) {
			Element aminoAcid = (Element) aminoAcids.item(i);
			ModificationType modification = new ModificationType();
			modification.setLocation(Integer.parseInt(aminoAcid.getAttribute("at")) - start + 1);
			modification.getResidues().add(aminoAcid.getAttribute("type"));
			modification.setMonoisotopicMassDelta(Double.parseDouble(aminoAcid.getAttribute("modified")));
			modification.getCvParam().add(cvParam("MS:1001460", "unknown modification", aminoAcid.getAttribute("modified")));
			peptide.getModification().add(modification);
			id += "_" + modification.getLocation() + "_" + aminoAcid.getAttribute("modified");
		}
		peptide.setId(id);
		if (!sequenceItems.containsKey(id)) {
			sequenceItems.put(id, peptide);
			sequences.getPeptide().add(peptide);
		}
		return (PeptideType) sequenceItems.get(id);
	}

	private PeptideEvidenceType getPeptideEvidence(Element domain, Element protein, PeptideType peptide,
			SearchDatabaseType database) {
		String accession = protein.getAttribute("label").split("\\s")[0];
		String dbSequenceId = "DBSeq_" + accession.replaceAll("[^A-Za-z0-9_.-]", "_");
		if (!sequenceItems.containsKey(dbSequenceId)) {
			DBSequenceType dbSequence = new DBSequenceType();
			dbSequence.setId(dbSequenceId);
			dbSequence.setAccession(accession);
			dbSequence.setSearchDatabaseRef(database.getId());
			Element proteinSequence = (Element) domain.getParentNode();
			dbSequence.setLength(Integer.parseInt(proteinSequence.getAttribute("end")));
			sequenceItems.put(dbSequenceId, dbSequence);
			sequences.getDBSequence().add(dbSequence);
		}
		String id = "PE_" + peptide.getId() + "_" + dbSequenceId + "_" + domain.getAttribute("start");
		if (!sequenceItems.containsKey(id)) {
			PeptideEvidenceType evidence = new PeptideEvidenceType();
			evidence.setId(id);
			evidence.setDBSequenceRef(dbSequenceId);
			evidence.setPeptideRef(peptide.getId());
			evidence.setStart(Integer.parseInt(domain.getAttribute("start")));
			evidence.setEnd(Integer.parseInt(domain.getAttribute("end")));
			evidence.setPre(domain.getAttribute("pre"));
			evidence.setPost(domain.getAttribute("post"));
			sequenceItems.put(id, evidence);
			sequences.getPeptideEvidence().add(evidence);
		}
		return (PeptideEvidenceType) sequenceItems.get(id);
	}

	private static CvType cv(String id, String fullName, String uri) {
		CvType cv = new CvType();
		cv.setId(id);
		cv.setFullName(fullName);
		cv.setUri(uri);
		return cv;
	}

	private static CVParamType cvParam(String accession, String name, String value) {
		CVParamType cvParam = new CVParamType();
		cvParam.setCvRef("PSI-MS");
		cvParam.setAccession(accession);
		cvParam.setName(name);
		cvParam.setValue(value);
		return cvParam;
	}
}
