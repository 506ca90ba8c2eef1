/*
 * Checks the dump-to-XML converters on one captured dump. parseXML.main is called in-process,
 * while ConvertToXML, ConvertToXML2 and ConvertToXML.generateXML run through runBatch in a child
 * JVM whose working directory is the temporary folder. Each written XML is parsed, its elements
 * are indexed by resource-id, and bounds, sizes and mapped attributes are compared with known
 * values.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Converts captured-dump.json, captured from the device stand-in: an app of package
 * com.fitbit.FitbitMobile with a window of its own, one titled with another package, a second of
 * its own, a third of its own with no id/content, and a popup whose title holds no '/'.
 */
class ConversionTest {
    static final Path DUMP = Paths.get("src/test/resources/captured-dump.json");
    static final String PACKAGE = "com.fitbit.FitbitMobile";

    @TempDir
    Path dir;

    /** Lets a test start ConvertToXML.generateXML in a process of its own working directory. */
    public static void main(String[] args) throws Exception {
        // args[0] is the package and args[1] the folder, as runBatch passes them.
        ConvertToXML.generateXML(args[0], args[1]);
    }

    @Test
    void parseXMLWritesAbsoluteBoundsAndMappedAttributesPerWindowOfThePackage() throws Exception {
        // Arguments are package, dump file and output path; the refined files are named after the
        // output with _<n>_Refined inserted.
        parseXML.main(new String[] {PACKAGE, DUMP.toString(), dir.resolve("out.xml").toString()});

        Map<String, Element> first = viewsById(dir.resolve("out_1_Refined.xml"));
        assertEquals("[10,20][310,220]", first.get("id/content").getAttribute("bounds"));
        Element title = first.get("id/title");
        // Absolute bounds agree with the size: 65 - 15 = 50 wide and 58 - 28 = 30 high, matching
        // dynamic_width and dynamic_height.
        assertEquals("[15,28][65,58]", title.getAttribute("bounds"));
        assertEquals("50", title.getAttribute("dynamic_width"));
        assertEquals("30", title.getAttribute("dynamic_height"));
        assertEquals("4", title.getAttribute("android:paddingLeft"));
        assertEquals("2", title.getAttribute("android:paddingTop"));
        assertEquals("Steps", title.getAttribute("text"));
        assertEquals("VISIBLE", title.getAttribute("Visibility"));
        assertEquals("true", title.getAttribute("clickable"));

        Map<String, Element> second = viewsById(dir.resolve("out_2_Refined.xml"));
        assertEquals("[1,2][4,6]", second.get("id/sync").getAttribute("bounds"));
        assertEquals("GONE", second.get("id/sync").getAttribute("Visibility"));
        // No third refined file is expected from the dump's remaining windows.
        assertFalse(Files.exists(dir.resolve("out_3_Refined.xml")));
    }

    @Test
    void convertToXML2MainConvertsTheFolderInNumericOrder() throws Exception {
        runBatch("ConvertToXML2", "ss");
        // ConvertToXML2 names each result <dump>_<window>_Refined.xml, so the first window of
        // 10.json gives 10_1_Refined.xml.
        assertEquals("[15,28][65,58]", viewsById(result("10_1_Refined.xml")).get("id/title").getAttribute("bounds"));
        assertTrue(Files.exists(result("2_2_Refined.xml")));
    }

    @Test
    void convertToXMLMainConvertsTheFolderInNumericOrder() throws Exception {
        runBatch("ConvertToXML", "ss");
        // Every window of the package writes the same file, so the last one stays.
        assertEquals("[1,2][4,6]", viewsById(result("10_Refined.xml")).get("id/sync").getAttribute("bounds"));
        assertTrue(Files.exists(result("2_Refined.xml")));
    }

    @Test
    void convertToXMLGenerateXMLConvertsTheActivityFolder() throws Exception {
        // This class's own main is launched so generateXML runs in the child's working directory,
        // here over the .SleepActivity folder.
        runBatch("ConversionTest", ".SleepActivity");
        assertEquals("[1,2][4,6]", viewsById(result("10_Refined.xml")).get("id/sync").getAttribute("bounds"));
    }

    Path result(String name) {
        return dir.resolve("xml/" + PACKAGE + "/result/" + name);
    }

    /** Lays the dump out as dumps/<package>/<folder>/{2,10}.json, runs the class there and checks the order. */
    void runBatch(String mainClass, String folder) throws Exception {
        // Two copies of one dump under 2 and 10: a text sort would take 10 first, a numeric sort
        // takes 2 first.
        Path dumps = Files.createDirectories(dir.resolve("dumps/" + PACKAGE + "/" + folder));
        Files.copy(DUMP, dumps.resolve("10.json"));
        Files.copy(DUMP, dumps.resolve("2.json"));
        // The child reuses this JVM's java binary and class path, so it finds both the main and
        // the test classes.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), mainClass, PACKAGE, folder)
                .directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // Exit code must be 0; the merged output becomes the failure message.
        assertEquals(0, p.waitFor(), out);
        // Progress lines must show 2.xml as 1 of 2 before 10.xml as 2 of 2.
        assertTrue(out.indexOf("2.xml (1/2)") >= 0 && out.indexOf("10.xml (2/2)") > out.indexOf("2.xml (1/2)"), out);
    }

    static Map<String, Element> viewsById(Path xml) throws Exception {
        NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.toFile()).getElementsByTagName("*");
        Map<String, Element> views = new HashMap<>();
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            // Elements without resource-id fall under the empty key, and for that key or any
            // duplicate id the last element in document order wins.
            views.put(e.getAttribute("resource-id"), e);
        }
        return views;
    }
}
