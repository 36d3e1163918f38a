package com.mitaren.mo.annotation.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.obolibrary.oboformat.model.Clause;
import org.obolibrary.oboformat.model.Frame;
import org.obolibrary.oboformat.parser.OBOFormatConstants.OboFormatTag;

/**
 * The terms of an (already filtered) OBO ontology, their names and is_a hierarchy. Obsolete terms
 * are left out. The roots are the terms with no is_a parent among the terms kept.
 */
public class Ontology {

	Map<String, String> mapOfTermNames = new LinkedHashMap<String, String>();
	List<OntologyRoot> ontologyRoots = new ArrayList<OntologyRoot>();
	List<String> ontologyRootNames = new ArrayList<String>();
	List<String> ontologyRootTerms = new ArrayList<String>();

	public Ontology(List<Frame> termFrames) {
		List<Frame> terms = new ArrayList<Frame>();
		for (Frame frame : termFrames) {
			// A term with no is_obsolete tag gives String.valueOf(null), which is "null", and
			// parseBoolean reads that as false, so the term is kept.
			if (!Boolean.parseBoolean(String.valueOf(frame.getTagValue(OboFormatTag.TAG_IS_OBSELETE)))) {
				terms.add(frame);
				Object name = frame.getTagValue(OboFormatTag.TAG_NAME);
				// A term without a name is listed under its id, so root names and look-ups by id
				// never give null.
				mapOfTermNames.put(frame.getId(), name == null ? frame.getId() : name.toString());
			}
		}
		Map<String, List<String>> mapSubClassesOfATerm = new HashMap<String, List<String>>();
		for (Frame frame : terms) {
			boolean hasParent = false;
			for (Clause isA : frame.getClauses(OboFormatTag.TAG_IS_A)) {
				String parent = isA.getValue().toString();
				// An is_a pointing to a term that was not kept (obsolete or filtered out) does not
				// count as a parent. A term whose parents are all like that becomes a root.
				if (mapOfTermNames.containsKey(parent)) {
					hasParent = true;
					// A term with several kept parents is listed under each of them.
					mapSubClassesOfATerm.computeIfAbsent(parent, k -> new ArrayList<String>()).add(frame.getId());
				}
			}
			if (!hasParent) {
				ontologyRootTerms.add(frame.getId());
			}
		}
		for (String rootTerm : ontologyRootTerms) {
			OntologyRoot root = new OntologyRoot(rootTerm, mapOfTermNames.get(rootTerm), mapSubClassesOfATerm);
			// every term starts with size 0: the preferred-term look-ups read sizes while the parser
			// is still computing them
			for (String term : root.mapOfTerms.keySet()) {
				root.mapOfSizes.put(term, 0);
			}
			ontologyRoots.add(root);
			ontologyRootNames.add(mapOfTermNames.get(rootTerm));
		}
	}

	/**
	 * Leaves out the observations whose ontology code is not a term of this ontology, with a warning
	 * for each such code.
	 */
	public void validateObservations(Map<String, List<OntologyAndObservationsParser.ObservationItem>> observations,
			String allowedSubsetsCSV, List<String> logsAndWarnings) {
		Iterator<Map.Entry<String, List<OntologyAndObservationsParser.ObservationItem>>> entries = observations.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String, List<OntologyAndObservationsParser.ObservationItem>> entry = entries.next();
			// Codes are matched against the kept terms only, so codes of obsolete terms are
			// dropped here too.
			if (!mapOfTermNames.containsKey(entry.getKey())) {
				logsAndWarnings.add("WARNING: ontology code [" + entry.getKey() + "] is not a term of the ontology"
						+ (allowedSubsetsCSV == null ? "" : " filtered on subsets [" + allowedSubsetsCSV + "]")
						+ "; its " + entry.getValue().size() + " observation(s) are left out");
				entries.remove();
			}
		}
	}
}
