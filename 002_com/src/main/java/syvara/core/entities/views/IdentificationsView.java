package syvara.core.entities.views;

import com.mitaren.general.CustomDescriptiveStatistics;

import java.util.Map;

/**
 * The identifications of a dataset, built by the caller: its proteins and peptides, keyed by
 * accession and by peptide sequence.
 */
public interface IdentificationsView {

	Map<String, ProteinView> getProteinViewMap();

	/**
	 * Its keys decide which peptide sequences a PeptideRelationsMap holds entries for.
	 */
	Map<String, PeptideView> getPeptideViewMap();

	CustomDescriptiveStatistics getProteinCoverageStatistics();
}
