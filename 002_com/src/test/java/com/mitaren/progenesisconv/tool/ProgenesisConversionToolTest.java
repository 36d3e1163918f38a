/*
 * Converts a Progenesis peptide CSV to APML with ProgenesisConversionTool and checks the result by
 * unmarshalling it with JAXB. It covers sources, aligned features, per-sample features and their
 * peptide identifications. A second test feeds first a file with only the header lines, then one
 * row with a non-numeric m/z. Each must end in a RuntimeException whose message is checked.
 */
package com.mitaren.progenesisconv.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitaren.jaxb.JaxbUtils;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;

import org.junit.Test;

import syvara.parsers.apml.jaxb.AlignedFeatureType;
import syvara.parsers.apml.jaxb.Apml;
import syvara.parsers.apml.jaxb.ObjectFactory;
import syvara.parsers.apml.jaxb.PpidCollectionType;

public class ProgenesisConversionToolTest {

	@Test
	public void convertsProgenesisPeptidesToApml() throws Exception {
		// The out subdirectory does not exist yet inside the fresh temporary folder, so the tool
		// has to create it.
		String apmlFile = Files.createTempDirectory("progenesis") + "/out/peptides.apml";
		ProgenesisConversionTool.main(new String[] { "-progenesisFile", "test/data/progenesis/peptides.csv",
				"-apmlFile", apmlFile, "-scoringSchemeNameColumn", "" });

		Apml apml = (Apml) JaxbUtils.getNewUnmarshaller(Apml.class, new ObjectFactory()).unmarshal(new File(apmlFile));
		assertEquals("Progenesis", apml.getDataProcessing().getSoftware().get(0).getName());
		// Three sample sources are expected, the third located at S3, along with two aligned
		// features.
		assertEquals(3, apml.getData().getAlignment().getFeatureSourceList().getCount());
		assertEquals("S3", apml.getData().getAlignment().getFeatureSourceList().getSource().get(2).getLocation());
		assertEquals(2, apml.getData().getAlignment().getAlignedFeatures().getAlignedFeature().size());

		AlignedFeatureType first = apml.getData().getAlignment().getAlignedFeatures().getAlignedFeature().get(0);
		AlignedFeatureType second = apml.getData().getAlignment().getAlignedFeatures().getAlignedFeature().get(1);
		assertEquals(BigInteger.valueOf(2), second.getId());
		assertEquals("low, noisy", second.getCoordinate().getOtherDetails());
		AlignedFeatureType.Features.Feature feature = second.getFeatures().getFeature().get(1);
		assertEquals(BigInteger.valueOf(5), feature.getId());
		assertEquals("S2", feature.getSource());
		assertEquals(2100f, feature.getCoordinate().getApexIntensity(), 0);
		assertEquals(0f, feature.getCoordinate().getIntensity(), 0); // empty raw abundance
		assertEquals(25.1f, feature.getCoordinate().getRt(), 0.0001);
		assertNull(feature.getPpids()); // no peptide match on this row

		PpidCollectionType.Ppid ppid = first.getFeatures().getFeature().get(0).getPpids().getPpid().get(0);
		assertEquals("LVNELTEFAK", ppid.getPeptideSequence());
		// PROGENESIS marks the annotation source, and the score stays a string exactly as written
		// in the CSV.
		assertEquals("PROGENESIS", ppid.getAnnotationSourceType());
		assertEquals("55.2", ppid.getMs2SearchScore().get(0).getValue());
		assertEquals("P02769", ppid.getProteins().getProtein().get(0).getAccessionNum());
		assertEquals(BigInteger.valueOf(3), ppid.getModifications().getModification().get(0).getPosition());
		assertEquals("Oxidation (M)", ppid.getModifications().getModification().get(0).getDescription());
	}

	@Test
	public void emptyFileAndBadNumber() throws Exception {
		File csv = File.createTempFile("progenesis", ".csv");
		String apmlFile = csv.getPath() + ".apml";
		// Keeps the first three lines of the sample file, so the first case has header lines but
		// no data rows.
		String header = String.join("\n", Files.readAllLines(new File("test/data/progenesis/peptides.csv").toPath()).subList(0, 3));
		Files.writeString(csv.toPath(), header + "\n");
		try {
			ProgenesisConversionTool.runProgenesisConversionTool(csv.getPath(), apmlFile, null, null);
			fail("a file without data rows is refused");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("Generated file is empty"));
		}
		Files.writeString(csv.toPath(), header + "\n1,abc,20.5,2,,1,1,1,1,1,1,1,1,1,20,20,20,,,,\n");
		try {
			ProgenesisConversionTool.runProgenesisConversionTool(csv.getPath(), apmlFile, null, null);
			fail("a bad m/z is refused");
		} catch (RuntimeException e) {
			assertEquals("Error while processing line [4]. Details: ", e.getMessage());
			assertTrue(e.getCause() instanceof NumberFormatException);
		}
	}
}
