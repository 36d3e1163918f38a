package com.mitaren.quantifere.entities;

/**
 * Base class representing identifications and quantification elements. Serves to keep a reference back to the 
 * {@link ERContainer} holding the dataset.
 *
 */
public class EREntity {
	/**
	 * Package-private, so subclasses such as AlignedFeature read the container directly.
	 */
	ERContainer erContainerRef;

	public EREntity(ERContainer erContainerRef) {
		super();
		this.erContainerRef = erContainerRef;
	}

}
