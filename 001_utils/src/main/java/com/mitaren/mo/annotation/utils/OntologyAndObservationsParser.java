/*
 * Reads an OBO ontology and, optionally, a CSV of observations tagged with ontology codes, and
 * writes one nested JSON tree per ontology root. parseOntologyAndObservations drives the whole
 * run. It parses and subset-filters the term frames, builds an Ontology, loads observations into a
 * term-to-items map, and validates them. It then records on every item the terms it sits under,
 * and, for each root, computes subtree sizes before and after updateHierarchy. The JSON writer
 * recurses from the root and reads the sizes stored in each root's mapOfSizes, so those sizes must
 * be filled before writing. The logsAndWarnings list is instance state and keeps growing across
 * calls.
 */
package com.mitaren.mo.annotation.utils;

import com.mitaren.general.CsvReader;
import com.mitaren.general.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.obolibrary.oboformat.model.Clause;
import org.obolibrary.oboformat.model.Frame;
import org.obolibrary.oboformat.model.OBODoc;
import org.obolibrary.oboformat.parser.OBOFormatConstants;
import org.obolibrary.oboformat.parser.OBOFormatParser;
import org.obolibrary.oboformat.parser.OBOFormatParserException;

public class OntologyAndObservationsParser {
  /**
   * Collects the INFO line from subset filtering, and is also handed to validateObservations to
   * receive its messages.
   */
  List<String> logsAndWarnings = new ArrayList<String>();
  /**
   * Observation leaves reach the JSON only when this is set and an observations file was given.
   */
  private boolean showObservationItems;
  /**
   * When set, an observation counts only under the term or terms where it is preferred by subtree
   * size, instead of under every term it is tagged with.
   */
  private boolean oneTermOnlyAnnotation;
  /**
   * Passed to updateHierarchy and threaded through the writer methods.
   */
  private boolean allowMultipleSuperClasses;

  
  public OntologyAndObservationsParser(boolean showObservationItems, boolean oneTermOnlyAnnotation, boolean allowMultipleSuperClasses) {
    this.showObservationItems = showObservationItems;
    this.oneTermOnlyAnnotation = oneTermOnlyAnnotation;
    this.allowMultipleSuperClasses = allowMultipleSuperClasses;
    
  }
  
  /**
   * Uses allowEmptyFrames false, so an ontology without term frames raises a RuntimeException.
   */
  protected static OBODoc parseOBOFile(String fileName) throws IOException, OBOFormatParserException {
    return parseOBOFile(fileName, false); 
  }

  /**
   * The stream is closed by try-with-resources before the checks run. Both a null document and,
   * unless allowed, an empty term-frame list raise a RuntimeException.
   */
  protected static OBODoc parseOBOFile(String fileName, boolean allowEmptyFrames) throws IOException, OBOFormatParserException {
    OBODoc obodoc;
    try (InputStream inputStream = new FileInputStream(new File(fileName))) {
      OBOFormatParser parser = new OBOFormatParser();
      obodoc = parser.parse(new BufferedReader(new InputStreamReader(inputStream)));
    }
    if (obodoc == null) {
      throw new RuntimeException("The obodoc should not be null");
    }
    if (obodoc.getTermFrames().size() == 0 && allowEmptyFrames == false) {
      throw new RuntimeException("Term frames should not be empty.");
    }
    return obodoc;   
  }
  
  
  /**
   * A frame is kept when it has no subset clauses, when allowedSubsetsCSV is null, or when any of
   * its subset values occurs in the CSV string. The test is a substring match, so subset "ab"
   * passes with CSV "xab,c".
   */
  private List<Frame> getFilteredListOfFrames(OBODoc obodoc, String allowedSubsetsCSV) {
    
    List<Frame> result = new ArrayList<Frame>();
    
    Iterator<Frame> termFrameIterator = obodoc.getTermFrames().iterator();
    int count = 0;
    while (termFrameIterator.hasNext()) {
      Frame termFrame = termFrameIterator.next();
      Collection<Clause> subset_clauses = termFrame.getClauses(OBOFormatConstants.OboFormatTag.TAG_SUBSET.getTag());
      if (subset_clauses != null && subset_clauses.size() != 0) {
        for (Clause subset_clause : subset_clauses) {
          // A non-matching subset only skips to the next clause; the break below adds the frame at
          // most once.
          if (allowedSubsetsCSV != null && allowedSubsetsCSV.contains((String)subset_clause.getValue()) == false) {
            continue;
          }
          result.add(termFrame);          
          break;
        }
      } 
      else {
        result.add(termFrame);
      }
      
      // Counts every frame seen, kept or not, for the "of N" part of the log line.
      count++;
    }
    
    logsAndWarnings.add("INFO: Continuing with " + result.size() + " of " + count + " after filtering...");
    return result;
  }

  /**
   * Records one term that an observation item is tagged with, plus how many items are tagged with
   * that same term.
   */
  public static class TermInfo {
    private String term;
    private int nrSiblingsAtTerm;
    
    public TermInfo(String term, int nrSiblingsAtTerm) {
      this.term = term;
      this.nrSiblingsAtTerm = nrSiblingsAtTerm;
    }
    
    public String getTerm() {
      return term;
    }
    
    public int getNrSiblingsAtTerm() {
      return nrSiblingsAtTerm;
    }
    
  }
  
  /**
   * Returns the root names collected by Ontology, in the same index order as the onto_treeN.json
   * files written here. maxDepth limits how many levels are expanded in the JSON, and
   * allowedSubsetsCSV is applied both to frame filtering and to observation validation.
   */
  public List<String> parseOntologyAndObservations(String ontologyFileName, String observationsFileName, String outputDir, int maxDepth, String allowedSubsetsCSV) throws Exception {
    OBODoc obodoc = parseOBOFile(ontologyFileName);    
    Map<String, List<ObservationItem>> mapOfOntologyObservations = null;
    
    if (obodoc.getTermFrames() == null || obodoc.getTermFrames().size() == 0) {
      throw new RuntimeException("Error while parsing OBO file. No terms found. File: " + ontologyFileName);
    }
    
    List<Frame> listOfTerms = getFilteredListOfFrames(obodoc, allowedSubsetsCSV);
    Ontology ontology = new Ontology(listOfTerms);
    // Without an observations file, the map stays null, every term weighs a fixed 2, and no
    // observation leaves are written.
    if (observationsFileName != null) {
      mapOfOntologyObservations = getOntologyObservationsMap(observationsFileName, ontology);
      ontology.validateObservations(mapOfOntologyObservations, allowedSubsetsCSV, logsAndWarnings);
      
      // Must run after the full map is built, because each TermInfo takes the final list size for
      // its term.
      storeTermInfoForObservationItems(mapOfOntologyObservations);
    }
    
    Utils.makeOutputFolderStructure(outputDir);
    
    // Checked after the output folder is created, so a root-less ontology still leaves the folder
    // behind.
    if (ontology.ontologyRoots.size() == 0) {
      throw new RuntimeException("Ontology has no root item");
    }
      
    // Each root i gets its own file, outputDir/onto_tree<i>.json, and its own mapOfSizes.
    for (int i = 0; i < ontology.ontologyRoots.size(); i++) {
      OntologyRoot ontologyRootItem = ontology.ontologyRoots.get(i);
      
      // for each term, get sum of sizes of children (variable "size")
      for (Frame termFrame : listOfTerms) {
        String termId = termFrame.getId();
        // Only terms that belong to this root get a size entry.
        if (ontologyRootItem.mapOfTerms.get(termId) != null) {
          int size = getSumChildrenSize(termId, ontologyRootItem, mapOfOntologyObservations, oneTermOnlyAnnotation);
          ontologyRootItem.mapOfSizes.put(termId, size);
        }
      }
        
      // update the hierarchy using the computed sizes
      ontologyRootItem.updateHierarchy(allowMultipleSuperClasses, ontologyRootItem.mapOfSizes);
      
      // now compute again, for each term, the sum of sizes of sub classes on the updated hierarchy
      for (Frame termFrame : listOfTerms) {
        String termId = termFrame.getId();
        if (ontologyRootItem.mapOfTerms.get(termId) != null) {
          int size = getSumChildrenSize(termId, ontologyRootItem, mapOfOntologyObservations, oneTermOnlyAnnotation);
          ontologyRootItem.mapOfSizes.put(termId, size);
        }
      }
  
      // showObservationItems is forced false when there is no observation map, so the writer's
      // observation branch never reads a null map.
      writeOntologyAsJSONForOntologyCircles(ontologyRootItem, ontology.mapOfTermNames, ontologyRootItem.mapOfSizes, outputDir + "/onto_tree" + i + ".json", maxDepth, mapOfOntologyObservations,
          allowMultipleSuperClasses, showObservationItems && mapOfOntologyObservations != null, oneTermOnlyAnnotation);  
    }
    
    return ontology.ontologyRootNames;
  }

  /**
   * Every item in a term's list gets TermInfo(term, list size). For example, term T with 3 items
   * gives each of them TermInfo(T, 3), and an item tagged with two terms ends up holding two
   * entries.
   */
  private void storeTermInfoForObservationItems(Map<String, List<ObservationItem>> mapOfOntologyObservations) {
    Iterator<String> termsIterator = mapOfOntologyObservations.keySet().iterator();
    while (termsIterator.hasNext()) {
      String term = termsIterator.next();
      List<ObservationItem> observationItems = mapOfOntologyObservations.get(term);
      for (ObservationItem observationItem : observationItems) {
        int nrSiblingsAtTerm = observationItems.size();
        observationItem.getTermInfoList().add(new TermInfo(term, nrSiblingsAtTerm));
      }
    }
    
  }

  /**
   * One instance per distinct pair of observation code and quantification code, shared across
   * every term it is tagged with. termInfoList is filled later by
   * storeTermInfoForObservationItems, and the Ontology reference is used to recognise root terms.
   */
  public static class ObservationItem {

    private String observationCode;
    private double quantificationValue;
    private String quantificationCode;
    private List<TermInfo> termInfoList;
    private Ontology ontology;


    public ObservationItem(String observationCode, double quantificationValue, String quantificationCode, Ontology ontology) {
      termInfoList = new ArrayList<OntologyAndObservationsParser.TermInfo>();
      this.observationCode = observationCode;
      this.quantificationValue = quantificationValue;
      this.quantificationCode = quantificationCode;
      this.ontology = ontology;
    }
    
    public List<TermInfo> getTermInfoList() {
      return termInfoList;
    }
        
    /**
     * Keeps only the candidate terms inside this root and sorts them by sibling count, highest
     * first. It then returns every term tied at the top count. Example: A:5, B:5, C:2 gives [A,
     * B].
     */
    public List<String> getPreferredTermsByNrSiblings(OntologyRoot ontologyRootItem) {
      Map<String, String> allowedTerms = ontologyRootItem.mapOfTerms;
      List<TermInfo> subsetTermInfoList = getSubset(allowedTerms, termInfoList);
      List<String> preferredTerms = new ArrayList<String>();
      Collections.sort(subsetTermInfoList, new TermComparator());
      int lastNrSiblings = -1;
      for (TermInfo termInfo : subsetTermInfoList) {
        // An ontology root term is passed over only when there are other candidates; as the sole
        // candidate it is kept.
        if (ontology.ontologyRootTerms.contains(termInfo.term) && subsetTermInfoList.size() > 1) {
          continue;
        }
        // The list is sorted descending, so the first smaller count ends the run of ties; the -1
        // start lets the first term through.
        if (termInfo.nrSiblingsAtTerm < lastNrSiblings) {
          break;            
        }
        preferredTerms.add(termInfo.term);
        lastNrSiblings = termInfo.nrSiblingsAtTerm;
      }
      return preferredTerms;

    }
    
    /**
     * Same selection as by sibling count, but ranked by the subtree size in this root's
     * mapOfSizes. Example: sizes A:10, B:10, C:4 give [A, B].
     */
    public List<String> getPreferredTermsByTermSize(OntologyRoot ontologyRootItem) {
      Map<String, String> allowedTerms = ontologyRootItem.mapOfTerms;
      List<TermInfo> subsetTermInfoList = getSubset(allowedTerms, termInfoList);
      List<String> preferredTerms = new ArrayList<String>();
      Collections.sort(subsetTermInfoList, new TermSizeComparator(ontologyRootItem));
      int maxSize = -1;
      for (TermInfo termInfo : subsetTermInfoList) {                    
        if (ontology.ontologyRootTerms.contains(termInfo.term) && subsetTermInfoList.size() > 1) {
          continue;
        }
        // The size is unboxed to int, so every candidate term needs an entry in mapOfSizes at the
        // time of the call.
        int termSize = ontologyRootItem.mapOfSizes.get(termInfo.term);
        if (termSize < maxSize) {
          break;            
        }
        preferredTerms.add(termInfo.term);
        maxSize = termSize;
      }
      return preferredTerms;
    }

    /**
     * Returns a new list, so the sorting done by callers never reorders the item's own
     * termInfoList.
     */
    private List<TermInfo> getSubset(Map<String, String> allowedTerms, List<TermInfo> termInfoList) {
      List<TermInfo> result = new ArrayList<OntologyAndObservationsParser.TermInfo>();
      for (TermInfo termInfo : termInfoList) {
        if (allowedTerms.get(termInfo.term) != null) {
          result.add(termInfo);
        }
      }
      return result;
    }
    
    public double getQuantificationValue() {
      return quantificationValue;
    }
    
    public String getObservationCode() {
      return observationCode;
    }
    
    public String getQuantificationCode() {
      return quantificationCode;
    }
  }
  
  /**
   * Columns are read by header name. Rows with the same observation and quantification code reuse
   * one ObservationItem. The result maps each ontology code to its items in row order. A
   * non-numeric value throws NumberFormatException, and the reader is closed in every case.
   */
  private static Map<String, List<ObservationItem>> getOntologyObservationsMap(String observationsFileName, Ontology ontology) throws NumberFormatException, IOException {
    CsvReader reader = new CsvReader(observationsFileName, 1);
    try {
      Map<String, ObservationItem> observationsMap = new HashMap<String, ObservationItem>();
      Map<String, List<ObservationItem>> result = new HashMap<String, List<ObservationItem>>();    
      while (reader.hasMoreLines()) {
        String line = reader.getNextLine();    
        String key = reader.getFieldValue(line, "Ontology Code");
        String observationCode = reader.getFieldValue(line, "Observation Code");
        String quantificationCode = reader.getFieldValue(line, "Quantification code");
        String combinedCode = observationCode + "," + quantificationCode; 
        ObservationItem observationItem = observationsMap.get(combinedCode);
        double quantificationValue = Double.parseDouble(reader.getFieldValue(line, "Quantification value"));
        if (observationItem == null) {
          observationItem = new ObservationItem(observationCode, quantificationValue, quantificationCode, ontology);
          observationsMap.put(combinedCode, observationItem);
        }
        else if (observationItem.getQuantificationValue() != quantificationValue) {
          throw new RuntimeException("Error in data: unexpected ambiguity. Observation item [" + observationItem + "] has more than one quantification value.");
        }

        List<ObservationItem> observationItems = result.get(key);
        if (observationItems == null) {
          observationItems = new ArrayList<OntologyAndObservationsParser.ObservationItem>();
          result.put(key, observationItems);
        }
        // A repeated row for the same code and pair appends the same item again.
        observationItems.add(observationItem);        
      }
      return result;
      
    } finally {
      reader.close();      
    }
  }
  
  /**
   * Orders terms by descending size in the root's mapOfSizes. Collections.sort is stable, so equal
   * sizes keep their termInfoList order.
   */
  public static class TermSizeComparator implements Comparator<TermInfo> {
    private OntologyRoot ontologyRootItem;

    public TermSizeComparator(OntologyRoot ontologyRootItem) {
      this.ontologyRootItem = ontologyRootItem;
    }

    @Override
    public int compare(TermInfo t1, TermInfo t2) {
      int sizeT1 = ontologyRootItem.mapOfSizes.get(t1.term);
      int sizeT2 = ontologyRootItem.mapOfSizes.get(t2.term);
      if (sizeT1 < sizeT2) return 1;
      if (sizeT1 > sizeT2) return -1;
      return 0;
    }
  }

  
  /**
   * Orders terms by descending sibling count; ties keep their input order under the stable sort.
   */
  public static class TermComparator implements Comparator<TermInfo> {
    @Override
    public int compare(TermInfo t1,TermInfo t2) {
      if (t1.nrSiblingsAtTerm < t2.nrSiblingsAtTerm) return 1;
      if (t1.nrSiblingsAtTerm > t2.nrSiblingsAtTerm) return -1;
      return 0;
    }
  }

  /**
   * Overwrites the file and starts the recursion at the root with depth 0.
   */
  private static void writeOntologyAsJSONForOntologyCircles(OntologyRoot ontologyRootItem, Map<String, String> mapOfNames, Map<String, Integer> mapOfSizes, String outputJSONFileName,
      int maxDepth, Map<String, List<ObservationItem>> mapOfOntologyObservations, boolean allowMultipleSuperClasses, boolean showObservationItems, boolean oneTermOnlyAnnotation) throws IOException {

    try (FileWriter writer = new FileWriter(outputJSONFileName)) {
      writeJSONFormatForTerm(writer, ontologyRootItem.rootTermId, ontologyRootItem, mapOfNames, mapOfSizes, 0, maxDepth, mapOfOntologyObservations, allowMultipleSuperClasses, showObservationItems,
          oneTermOnlyAnnotation);
    }
  }

  /**
   * Depth is raised on entry, so the root is at depth 1. With maxDepth 2, the root and its
   * children are expanded, and grandchildren become leaves flagged maxDepthReached. A node with
   * filtered children inside the limit lists its subtrees. Otherwise it becomes either an
   * observation-holder or a plain sized leaf.
   */
  private static void writeJSONFormatForTerm(FileWriter writer, String term, OntologyRoot ontologyRootItem, Map<String, String> mapOfNames, Map<String, Integer> mapOfSizes, int currentDepth,
      int maxDepth, Map<String, List<ObservationItem>> mapOfOntologyObservations, boolean allowMultipleSuperClasses, boolean showObservationItems, boolean oneTermOnlyAnnotation) throws IOException {

    // get children list first
    List<String> children = getFilteredChildrenList(term, ontologyRootItem, mapOfSizes, mapOfOntologyObservations, allowMultipleSuperClasses, oneTermOnlyAnnotation);
    boolean wroteHeaderPart = false;
    currentDepth++;
    // A null child list, an empty filtered list and the depth limit all route to one of the leaf
    // forms below.
    if (children != null && children.size() > 0 && currentDepth <= maxDepth) {
      
      writeHeaderPart(writer, term, mapOfNames, ontologyRootItem);
      wroteHeaderPart = true;
      
      writer.write("\"children\":[");
      for (int i = 0; i < children.size(); i++) {
        String childTerm = children.get(i);
        writeJSONFormatForTerm(writer, childTerm, ontologyRootItem, mapOfNames, mapOfSizes, currentDepth, maxDepth, mapOfOntologyObservations, allowMultipleSuperClasses, showObservationItems,
            oneTermOnlyAnnotation);
        if (i + 1 < children.size()) {
          writer.write(",");
        }
      }
      // Observations come after the child subtrees, and each gets a leading comma. The earlier
      // check guarantees at least one child, so the array stays valid JSON.
      if (showObservationItems == true && mapOfOntologyObservations.get(term) != null) {
        List<ObservationItem> observations;
        if (oneTermOnlyAnnotation) {
          observations = getObservationItemsWhereTermIsPreferredTerm(mapOfOntologyObservations.get(term), term, ontologyRootItem);
        }
        else {
          observations = mapOfOntologyObservations.get(term);
        }
        // beware first child coming from ontology terms still need to write the "," at end of loop!
        for (int i = 0; i < observations.size(); i++) {
          ObservationItem ontologyObservation = observations.get(i);
          writer.write("," + getJSONFormatForObservationItem(ontologyObservation));
        }
      }
      writer.write("]");
    }
    else if (showObservationItems) {
      List<ObservationItem> observations;
      if (oneTermOnlyAnnotation) {
        if (currentDepth > maxDepth) {
          observations = getObservationItemsWhereTermOrChildTermIsPreferredTerm(mapOfOntologyObservations, term, ontologyRootItem);
        }
        else {
          observations = getObservationItemsWhereTermIsPreferredTerm(mapOfOntologyObservations.get(term), term, ontologyRootItem);
        }
      }
      else {
        if (currentDepth > maxDepth) {
          observations = getObservationItemsForSubTree(mapOfOntologyObservations, term, ontologyRootItem);
        }
        else {
          observations = mapOfOntologyObservations.get(term);
        }
        
      }
      
      if (observations != null && observations.size() > 0) {
        writeHeaderPart(writer, term, mapOfNames, ontologyRootItem);
        wroteHeaderPart = true;

        if (currentDepth > maxDepth) {
          writer.write("\"maxDepthReached\":true,");
        }
        
        writer.write("\"children\":[");
        for (int i = 0; i < observations.size(); i++) {
          ObservationItem ontologyObservation = observations.get(i);
          writer.write(getJSONFormatForObservationItem(ontologyObservation));
          if (i + 1 < observations.size()) {
            writer.write(",");
          }
        }        
        writer.write("]");
      }
      else {
        // In observation mode a leaf must carry items. For example, a root with no observations
        // anywhere beneath it reaches this throw.
        throw new RuntimeException("Unexpected error: term has no children, no obs: " + term);
      }
    }
    
    else {
      // The size is unboxed, so the term must have a mapOfSizes entry.
      int finalSize = mapOfSizes.get(term);
      writeHeaderPart(writer, term, mapOfNames, ontologyRootItem);
      if (currentDepth > maxDepth) {
        writer.write("\"maxDepthReached\":true,");
      }
      wroteHeaderPart = true;
      writer.write("\"size\":" + finalSize);
    }
    
    if (wroteHeaderPart) {
      writer.write("}\n");
    }
    
  }

  /**
   * Opens the JSON object with name and nrSuperclasses, the latter written as a string. The root
   * gets 0; any other term must have an entry in mapSuperClassesOfATerm and a name in mapOfNames.
   */
  private static void writeHeaderPart(FileWriter writer, String term, Map<String, String> mapOfNames, OntologyRoot ontologyRootItem) throws IOException {
    String topPart;
    topPart = "{\"name\":\"" + getJSONsafeString(mapOfNames.get(term)) + "\"," +
        "\"nrSuperclasses\":\"" + (term.equals(ontologyRootItem.rootTermId) ? 0 : ontologyRootItem.mapSuperClassesOfATerm.get(term).size()) + "\",";
    writer.write(topPart + "\n");
    
  }

  /**
   * The input must be non-null, since contains is called on it; only backslash and double quote
   * are escaped.
   */
  private static String getJSONsafeString(String string) {
    String result = string;
    if (string.contains("\"") || string.contains("\\")) {
      // Backslashes, then double quotes, are escaped; for example a"b\c becomes a\"b\\c.
      result = string.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    return result;
  }

  /**
   * A null list, meaning the term has no observations, gives an empty list rather than null.
   */
  private static List<ObservationItem> getObservationItemsWhereTermIsPreferredTerm(List<ObservationItem> observationItems, String term, OntologyRoot ontologyRootItem) {
    List<ObservationItem> result = new ArrayList<OntologyAndObservationsParser.ObservationItem>();
    if (observationItems != null) {
      for (ObservationItem observationItem : observationItems) {
        if (observationItem.getPreferredTermsByTermSize(ontologyRootItem).contains(term)) {
          result.add(observationItem);
        }
      }
      return result;      
    }
    return result;
  }
  
  /**
   * Unions the items preferred at this term and at every descendant. Duplicates are kept, for
   * example an item preferred at two terms of the subtree, or a term reached through two parents.
   */
  private static List<ObservationItem> getObservationItemsWhereTermOrChildTermIsPreferredTerm(Map<String, List<ObservationItem>> mapOfOntologyObservations, String term, OntologyRoot ontologyRootItem) {
    List<ObservationItem> result = new ArrayList<OntologyAndObservationsParser.ObservationItem>();
    List<ObservationItem> observationItems = getObservationItemsWhereTermIsPreferredTerm(mapOfOntologyObservations.get(term), term, ontologyRootItem);
    result.addAll(observationItems);
    List<String> children = ontologyRootItem.mapSubClassesOfATerm.get(term);
    if (children != null) {
      for (String childTerm : children) {
        result.addAll(getObservationItemsWhereTermOrChildTermIsPreferredTerm(mapOfOntologyObservations, childTerm, ontologyRootItem));
      }
      return result;      
    }

    return result;    
  }

  /**
   * Unlike the preferred-term variant, this takes every item tagged anywhere in the subtree, again
   * without removing duplicates.
   */
  private static List<ObservationItem> getObservationItemsForSubTree(Map<String, List<ObservationItem>> mapOfOntologyObservations, String term, OntologyRoot ontologyRootItem) {
    List<ObservationItem> result = new ArrayList<OntologyAndObservationsParser.ObservationItem>();
    List<ObservationItem> observationItems = mapOfOntologyObservations.get(term);
    if (observationItems != null) {
      // in tree we should consider all term annotations
      result.addAll(observationItems); 
    }
    List<String> children = ontologyRootItem.mapSubClassesOfATerm.get(term);
    if (children != null) {
      for (String childTerm : children) {
        result.addAll(getObservationItemsForSubTree(mapOfOntologyObservations, childTerm, ontologyRootItem));
      }
      return result;      
    }
    return result;    
  }
  
  private static String getJSONFormatForObservationItem(ObservationItem ontologyObservation) {
    // Observation nodes get a fixed nrSuperclasses of 1 and size 2.
    String result =  "{\"name\":\"" + getJSONsafeString(ontologyObservation.getObservationCode()) + "\"," +
         "\"nrSuperclasses\":\"" + 1 + "\"," + 
        "\"size\":" + 2 + "}\n";     
     // Only the observation code is written; the quantification value and code do not reach the
     // JSON.
     return result;
      
  }

  /**
   * Returns null when the term has no sub-class entry, and the full list when there are no
   * observations. Otherwise it keeps only the children whose subtree holds at least one item under
   * the active counting rule.
   */
  private static List<String> getFilteredChildrenList(String term, OntologyRoot ontologyRootItem, Map<String, Integer> mapOfSizes, Map<String, List<ObservationItem>> mapOfOntologyObservations,
      boolean allowMultipleSuperClasses, boolean oneTermOnlyAnnotation) {
    List<String> children = ontologyRootItem.mapSubClassesOfATerm.get(term);
    if (children == null) {
      return null;
    }
    
    if (mapOfOntologyObservations == null) {
      return children;
    }
    else {
      List<String> result = new ArrayList<String>();
      for (String child : children) {
        if ((oneTermOnlyAnnotation &&
              getObservationItemsWhereTermOrChildTermIsPreferredTerm(mapOfOntologyObservations, child, ontologyRootItem).size() > 0) || 
            (!oneTermOnlyAnnotation &&
              getObservationItemsForSubTree(mapOfOntologyObservations, child, ontologyRootItem).size() > 0)) {
          result.add(child);          
        }
      }
      return result;
    }
  }

  /**
   * Adds this term's own weight to the recursive sizes of its sub-classes. Without observations,
   * each term weighs 2, so a term with two leaf children totals 6. With observations, the weight
   * is the number of counted items, so a subtree reached by two paths is counted twice.
   */
  private static int getSumChildrenSize(String term, OntologyRoot ontologyRootItem, Map<String, List<ObservationItem>> mapOfOntologyObservations, boolean oneTermOnlyAnnotation) {
    int size;
    if (mapOfOntologyObservations == null) {
      // without observations every term counts with a fixed size of 2
      size = 2;
    }
    else {
      size = 0;
      if (mapOfOntologyObservations.get(term) != null) {
        List<ObservationItem> observationItems;
        if (oneTermOnlyAnnotation) {
          observationItems = getObservationItemsWhereTermIsPreferredTerm(mapOfOntologyObservations.get(term), term, ontologyRootItem);
        }
        else {
          observationItems = mapOfOntologyObservations.get(term);
        }
        size = observationItems.size();
      } 
    }
    List<String> children = ontologyRootItem.mapSubClassesOfATerm.get(term);
    if (children != null) {
      for (int i = 0; i < children.size(); i++) {
        String childTerm = children.get(i);
        size += getSumChildrenSize(childTerm, ontologyRootItem, mapOfOntologyObservations, oneTermOnlyAnnotation);
      }     
      return size;
    }
    return size;
  }  

  
}
