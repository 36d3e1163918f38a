package com.mitaren.mo.annotation.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Easy to traverse version of an ontology term
 * 
 *
 */
public class OntologyRoot {
	
	String rootTermId;
	String termName;
	Map<String, List<String>> mapSubClassesOfATerm = new HashMap<String, List<String>>();
	Map<String, List<String>> mapSuperClassesOfATerm = new HashMap<String, List<String>>();
	/**
	 * Used as a set of every term reachable from the root. Values are always "".
	 */
	Map<String, String> mapOfTerms = new HashMap<String, String>();
	Map<String, Integer> mapOfSizes = new HashMap<String, Integer>();
		
	
	public OntologyRoot(String rootTermId, String termName, Map<String, List<String>> mapAllSubClassesOfATerm) {
		this.rootTermId = rootTermId;
		this.termName = termName;
		initializeOwnMaps(mapAllSubClassesOfATerm);
	}

	/**
	 * @param mapAllSubClassesOfATerm
	 */
	private void initializeOwnMaps(Map<String, List<String>> mapAllSubClassesOfATerm) {
		initializeTerm(rootTermId, mapAllSubClassesOfATerm.get(rootTermId),mapAllSubClassesOfATerm);
	}

	/**
	 * 
	 * @param termId
	 * @param subClassesOfTerm
	 * @param mapAllSubClassesOfATerm
	 */
	private void initializeTerm(String termId, List<String> subClassesOfTerm,
			Map<String, List<String>> mapAllSubClassesOfATerm) {
		// Every reached term is registered, including leaves. Leaves get no entry in
		// mapSubClassesOfATerm.
		mapOfTerms.put(termId, "");
		if (subClassesOfTerm==null) {
			return;
		}
		// This stores the same list object as the shared map. Later removals in updateHierarchy
		// therefore also change mapAllSubClassesOfATerm.
		mapSubClassesOfATerm.put(termId, subClassesOfTerm);
		for (String subTermId: subClassesOfTerm) {
			List<String> listSuperClasses = mapSuperClassesOfATerm.get(subTermId);
			if (listSuperClasses==null) {
				listSuperClasses = new ArrayList<String>();
				mapSuperClassesOfATerm.put(subTermId, listSuperClasses);
			}
			// A term reached through several parents, or several times through one parent, gets
			// each superclass only once.
			if (!listSuperClasses.contains(termId)) {
				listSuperClasses.add(termId);
			}
			// A term shared by several branches is walked again for each path. A cycle in the
			// input recurses until StackOverflowError.
			initializeTerm(subTermId, mapAllSubClassesOfATerm.get(subTermId), mapAllSubClassesOfATerm);
		}
	}
	
	/**
	 * excludes super classes that are not the larger one (so from a merge of DAGs,
	 * we get one rooted tree)
	 * 
	 * @param allowMultipleSuperClasses
	 * @param mapOfSizes
	 */
	public void updateHierarchy(boolean allowMultipleSuperClasses, Map<String, Integer> mapOfSizes) {
		if (allowMultipleSuperClasses) {
			return;
		}
		Iterator<String> termsIterator = mapOfTerms.keySet().iterator();
		while (termsIterator.hasNext()) {
			String term = termsIterator.next();
			
			if (term.equals(rootTermId)) {
				continue;
			}
			// Every non-root term was reached from a parent, so this list is never null here.
			List<String> superClasses = mapSuperClassesOfATerm.get(term);
			List<String> finalSuperClasses = new ArrayList<String>();
			
			//get max size of super classes
			int maxSize = getMaxSuperclassSize(superClasses, mapOfSizes);
			//now remove the ones smaller than the largest ones 
			//(from subClasses and from superclasses as well)
			for (String superClass: superClasses) {
				// mapOfSizes must hold every superclass; a missing entry throws
				// NullPointerException on unboxing.
				int sizeSuperClass = mapOfSizes.get(superClass);
				// Ties are kept. With superclass sizes 5, 5 and 3, both 5s stay and the term is
				// dropped only from the 3's subclasses, so a term can still have several parents.
				if (sizeSuperClass < maxSize) {
					//remove 'term' from the subClasses of superClass
					mapSubClassesOfATerm.get(superClass).remove(term);
				} else {
					finalSuperClasses.add(superClass);
				}
			}
			mapSuperClassesOfATerm.put(term, finalSuperClasses);
		}
	}
	
	private int getMaxSuperclassSize(List<String> superClasses, Map<String, Integer> mapOfSizes) {
		int maxSize=0;
		for (String superClass: superClasses) {
			int sizeSuperClass = mapOfSizes.get(superClass);
			if (sizeSuperClass > maxSize) {
				maxSize = sizeSuperClass;
			}
		}
		return maxSize;
	}

}
