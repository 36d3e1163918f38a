package syvara.core.entities.views;

/**
 * An identified peptide.
 */
public interface PeptideView {

	String getPeptideSequence();
}
