/*
 * Robolectric tests of how the circuit library and .elst files are read. setUp starts
 * MainActivity, which fills Glob.libraryConstants and Glob.libraryElements and provides
 * Glob.circuit, and every test then works on those shared objects. Circuit files are built from
 * the Resistor template in the app's library asset, so they follow the library's own format. They
 * are written both as plain XML and as a zip holding one entry named Glob.circuitElstName.
 */
package com.sellemex.electriccircuitstudio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the start rests on: parsing the library, loading an .elst file plain and zipped. */
@RunWith(RobolectricTestRunner.class)
public class LibraryLoadTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = StartTest.start().get();
    }

    /** The library's Resistor template as a placed element of a circuit file. */
    private String circuitWithResistor() throws Exception {
        String library = new String(activity.getAssets().open("library").readAllBytes(), StandardCharsets.UTF_8);
        // Non-greedy DOTALL matching takes exactly the first Resistor element, across line breaks,
        // up to its own closing tag.
        Matcher m = Pattern.compile("<element>\\s*<name>Resistor</name>.*?</element>", Pattern.DOTALL).matcher(library);
        assertTrue(m.find());
        // replace moves every (0 0) position in the template, while replaceFirst changes only the
        // first rotation, giving the x position 300 and rotation 90 that the load test checks.
        return "<circuit>" + m.group().replace("<position>(0 0)</position>", "<position>(300 400)</position>")
                .replaceFirst("<rotation>0</rotation>", "<rotation>90</rotation>") + "</circuit>";
    }

    private static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void libraryHoldsConstantsAndTemplatesAndRejectsWhatItDoesNotKnow() {
        assertEquals(2, Glob.libraryConstants.get("Resistor").getLibraryElementPins().size());
        assertFalse(Glob.libraryConstants.get("Resistor").getSymbolObjects().isEmpty());
        java.util.List<Sub> wireSubs = Glob.libraryElements.get("Wire").getSubelements();
        assertEquals("Main", wireSubs.get(wireSubs.size() - 1).getType().toString()); // addSub prepends

        int known = Glob.libraryElements.size();
        // An element tag that never closes makes loading fail, and the count check shows that
        // nothing was added to the library partway.
        assertFalse(Glob.circuit.loadElements(stream("<library><element>"), Circuit.WhereToLoad.TO_LIBRARY));
        assertEquals(known, Glob.libraryElements.size());

        // The flag is cleared first so that the assertion proves this load set it.
        Glob.elementIsNotInLibrary = false;
        assertFalse(Glob.circuit.loadElements(stream("<circuit><element><name>Flux capacitor</name></element></circuit>"),
                Circuit.WhereToLoad.TO_LIST));
        assertTrue(Glob.elementIsNotInLibrary);
    }

    private static void zip(File file, String xml) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(Glob.circuitElstName));
            zip.write(xml.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }

    @Test
    public void circuitLoadsFromPlainAndZippedFiles() throws Exception {
        File dir = activity.getFilesDir();
        String xml = circuitWithResistor();
        Files.write(new File(dir, "plain.elst").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        zip(new File(dir, "zipped.elst"), xml);

        for (String name : new String[] {"plain.elst", "zipped.elst"}) {
            // The same call loads both files, so the loop shows the zipped form yields the same
            // element, position, rotation and pins as the plain one.
            Glob.circuit.loadFileToCircuit(dir.getPath(), name, false, false);
            assertEquals(name, Glob.circuit.getFilename());
            assertEquals(1, Glob.circuit.getCircuitElements().size());
            Elem resistor = Glob.circuit.getCircuitElements().get(0);
            assertEquals("Resistor", resistor.getName().toString());
            assertEquals(300, resistor.getPosX());
            assertEquals(90, resistor.getRotation());
            assertEquals(2, resistor.getPinCount());
        }
    }

    @Test
    public void zippedCircuitThatFailsToLoadLeavesThePagesPictures() throws Exception {
        File dir = activity.getFilesDir();
        File picture = new File(dir, Glob.TEMP_DIRECTORY + Glob.TEMP_PICTURES + "/photo.png");
        picture.getParentFile().mkdirs();
        // A one-byte file is enough, because only its existence is checked after the failed load.
        Files.write(picture.toPath(), new byte[] {1});
        zip(new File(dir, "unknown.elst"), "<circuit><element><name>Flux capacitor</name></element></circuit>");

        // The zipped file names an element missing from the library, so the load fails, and the
        // picture already in the temp pictures folder must survive it.
        Glob.circuit.loadFileToCircuit(dir.getPath(), "unknown.elst", false, false);
        assertTrue(Glob.elementIsNotInLibrary);
        assertTrue(picture.exists());
    }
}
