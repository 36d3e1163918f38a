package syvara.core.entities.views;

/**
 * An identified protein.
 */
public interface ProteinView {
}
