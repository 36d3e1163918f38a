/*
 * Unmarshals an APML file with JAXB and turns each feature into an AnnotatedFeatureCoordinate.
 * Features from every peak list come first, each taking its peak list's source, and then features
 * inside each aligned feature, each taking its own source. Every feature passes the optional
 * Troubleshooter filter and then InputUtils' index window. When annotations are asked for, every
 * ppid becomes a Ppid, with its scores split into search scores and statistical measures, plus its
 * proteins, locations and modifications. The unmarshalled Apml is kept for getUnmarshalledMsPeaks
 * and stays null until a parse.
 */
package syvara.io;

import com.mitaren.jaxb.JaxbUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.Protein;
import syvara.parsers.apml.jaxb.AlignedFeatureType;
import syvara.parsers.apml.jaxb.Apml;
import syvara.parsers.apml.jaxb.FeatureType;
import syvara.parsers.apml.jaxb.ObjectFactory;
import syvara.parsers.apml.jaxb.PeakListType;
import syvara.parsers.apml.jaxb.PpidCollectionType;
import syvara.parsers.apml.jaxb.SequenceLocationType;
import syvara.tool.Troubleshooter;

/**
 * Reads the features of an APML file (as OutputUtils writes it): those of its peak lists and those
 * of its alignment, each with its source.
 */
public class ApmlInput {
	private Troubleshooter troubleshooter;
	private List<String> statisticalMeasuresNames;
	/**
	 * Replaced on each parse, so it always holds the tree of the last parsed file.
	 */
	private Apml apml;

	/**
	 * @param statisticalMeasuresNames names of the ms2 search scores read as statistical measures;
	 *            null for none
	 */
	public ApmlInput(Troubleshooter troubleshooter, List<String> statisticalMeasuresNames) {
		this.troubleshooter = troubleshooter;
		this.statisticalMeasuresNames = statisticalMeasuresNames;
	}

	public Apml getUnmarshalledMsPeaks() {
		return apml;
	}

	/**
	 * Reads coordinates only: ppids are ignored and no index window applies, so every feature the
	 * filter keeps is returned.
	 */
	public List<AnnotatedFeatureCoordinate> parseAsSimplePeaks(String file) throws JAXBException {
		return parse(file, null, false);
	}

	/**
	 * dataPath is the inclusive {first, last} window of result indices handed to
	 * InputUtils.addFeatureToResult, or null for all; for example, {0, 9} keeps the first ten kept
	 * features.
	 */
	public List<AnnotatedFeatureCoordinate> parseAsAnnotatedPeaks(String file, int[] dataPath) throws JAXBException {
		return parse(file, dataPath, true);
	}

	private List<AnnotatedFeatureCoordinate> parse(String file, int[] dataPath, boolean withAnnotations)
			throws JAXBException {
		apml = (Apml) JaxbUtils.getNewUnmarshaller(Apml.class, new ObjectFactory()).unmarshal(new File(file));
		List<AnnotatedFeatureCoordinate> result = new ArrayList<AnnotatedFeatureCoordinate>();
		// Peak lists and the alignment are each optional in the data element; a missing one adds
		// nothing.
		if (apml.getData().getPeakLists() != null) {
			for (PeakListType.PeakList peakList : apml.getData().getPeakLists().getPeakList()) {
				for (FeatureType feature : peakList.getFeatures().getFeature()) {
					add(result, translate(feature, peakList.getSource(), withAnnotations), dataPath);
				}
			}
		}
		if (apml.getData().getAlignment() != null) {
			for (AlignedFeatureType alignedFeature : apml.getData().getAlignment().getAlignedFeatures().getAlignedFeature()) {
				for (AlignedFeatureType.Features.Feature feature : alignedFeature.getFeatures().getFeature()) {
					// Aligned features carry their source on each feature rather than on the list.
					add(result, translate(feature, feature.getSource(), withAnnotations), dataPath);
				}
			}
		}
		return result;
	}

	private void add(List<AnnotatedFeatureCoordinate> result, AnnotatedFeatureCoordinate feature, int[] dataPath) {
		// The filter runs before the window, so rejected features take up no window slots.
		if (troubleshooter == null || troubleshooter.select(feature)) {
			InputUtils.addFeatureToResult(result, feature, dataPath);
		}
	}

	private AnnotatedFeatureCoordinate translate(FeatureType apmlFeature, String source, boolean withAnnotations) {
		AnnotatedFeatureCoordinate feature = new AnnotatedFeatureCoordinate();
		FeatureType.Coordinate coordinate = apmlFeature.getCoordinate();
		feature.sourceName = source;
		feature.mz = coordinate.getMz();
		feature.rt = coordinate.getRt();
		// A missing charge is stored as 0.
		feature.setChargeState(coordinate.getCharge() == null ? 0 : coordinate.getCharge());
		feature.apexIntensity = coordinate.getApexIntensity();
		feature.normalizedIntensity = coordinate.getNormalizedIntensity();
		feature.intensity = coordinate.getIntensity();
		if (withAnnotations && apmlFeature.getPpids() != null) {
			for (PpidCollectionType.Ppid apmlPpid : apmlFeature.getPpids().getPpid()) {
				// the APML ms2 scan time is in minutes
				AnnotatedFeatureCoordinate scan = new AnnotatedFeatureCoordinate();
				// Multiplying by 60 converts minutes to seconds to match the feature rt; for
				// example, a scan at 12.5 min becomes 750 s.
				scan.rt = apmlPpid.getMs2ScanRt() * 60;
				scan.mz = apmlPpid.getPrecursorMz();
				// Each ppid is added on its own, with a scan object carrying its scan time and
				// precursor m/z; ranks are not assigned here, so the rank read from the file, or
				// -1, stays.
				feature.addParsedAnnotations(List.of(translate(apmlPpid)), scan, false);
			}
		}
		return feature;
	}

	private AnnotatedFeatureCoordinate.Ppid translate(PpidCollectionType.Ppid apmlPpid) {
		List<AnnotatedFeatureCoordinate.Ms2SearchScore> scores = new ArrayList<AnnotatedFeatureCoordinate.Ms2SearchScore>();
		List<AnnotatedFeatureCoordinate.Ms2SearchScore> measures = new ArrayList<AnnotatedFeatureCoordinate.Ms2SearchScore>();
		for (PpidCollectionType.Ppid.Ms2SearchScore apmlScore : apmlPpid.getMs2SearchScore()) {
			AnnotatedFeatureCoordinate.Ms2SearchScore score = new AnnotatedFeatureCoordinate.Ms2SearchScore();
			score.name = apmlScore.getName();
			score.value = apmlScore.getValue();
			score.setType(apmlScore.getType());
			// A score whose name is in the statistical-measure list goes to measures and every
			// other score to scores; with a null list, all of them are search scores.
			boolean measure = statisticalMeasuresNames != null && statisticalMeasuresNames.contains(score.name);
			(measure ? measures : scores).add(score);
		}
		List<Protein> proteins = new ArrayList<Protein>();
		if (apmlPpid.getProteins() != null) {
			for (PpidCollectionType.Ppid.Proteins.Protein apmlProtein : apmlPpid.getProteins().getProtein()) {
				Protein protein = new Protein();
				protein.setAccessionNum(apmlProtein.getAccessionNum());
				protein.sequenceLength = apmlProtein.getLength();
				if (apmlProtein.getSequenceLocations() != null) {
					for (SequenceLocationType apmlLocation : apmlProtein.getSequenceLocations().getSequenceLocation()) {
						Protein.PeptideSequenceLocation location = new Protein.PeptideSequenceLocation();
						location.start = apmlLocation.getStart();
						location.end = apmlLocation.getEnd();
						location.type = apmlLocation.getType();
						location.setSubstitutions(apmlLocation.getSubstitutions());
						location.setOtherDetails(apmlLocation.getOtherDetails());
						protein.peptideSequenceLocations.add(location);
					}
				}
				proteins.add(protein);
			}
		}
		List<AnnotatedFeatureCoordinate.Ppid.Modification> modifications = new ArrayList<AnnotatedFeatureCoordinate.Ppid.Modification>();
		if (apmlPpid.getModifications() != null) {
			for (PpidCollectionType.Ppid.Modifications.Modification apmlModification : apmlPpid.getModifications().getModification()) {
				AnnotatedFeatureCoordinate.Ppid.Modification modification = new AnnotatedFeatureCoordinate.Ppid.Modification();
				modification.position = apmlModification.getPosition() == null ? null : apmlModification.getPosition().intValue();
				modification.value = (double) apmlModification.getValue();
				modification.description = apmlModification.getDescription();
				modification.ms2SearchType = apmlModification.getMs2SearchType();
				modifications.add(modification);
			}
		}
		// A missing theoretical m/z or charge becomes 0.
		AnnotatedFeatureCoordinate.Ppid ppid = new AnnotatedFeatureCoordinate.Ppid(apmlPpid.getPeptideSequence(),
				apmlPpid.getTheoreticalMz() == null ? 0 : apmlPpid.getTheoreticalMz(),
				apmlPpid.getCharge() == null ? 0 : apmlPpid.getCharge().intValue(), proteins, modifications, scores, measures);
		ppid.setAnnotationSourceType(apmlPpid.getAnnotationSourceType());
		ppid.setAnnotationSource(apmlPpid.getAnnotationSource());
		// Without a rank in the file, the Ppid keeps rank -1 and rank score 0; a rank given
		// without a score gets score 0.
		if (apmlPpid.getRank() != null) {
			ppid.setRank(apmlPpid.getRank());
			ppid.setRankScore(apmlPpid.getRankScore() == null ? 0 : apmlPpid.getRankScore());
		}
		return ppid;
	}
}
