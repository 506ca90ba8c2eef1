/*
 * Turns layout-inspector JSON dumps into flattened XML files in a UI Automator style. generateXML
 * or main lists the numbered .json dumps in a directory, sorts them by number and passes each to
 * processDump. processDump parses every view root with ViewNodeV2Parser into an eaxy tree and
 * wraps each root in a "window" element. processEachActivity keeps windows whose package matches
 * packName and finds the "id/content" element. parseToUIAutomator then gives that subtree absolute
 * bounds and readable attribute names, and writestaticXML serialises it through DOM to a
 * "_Refined.xml" file. The static packName must be set before any dump is processed.
 */
import com.android.layoutinspector.model.ViewNode;
import com.android.layoutinspector.model.ViewProperty;
import com.android.layoutinspector.parser.ViewNodeV2Parser;
import com.fasterxml.jackson.databind.ObjectMapper;

import dto.ClientViewState;
import dto.ViewRootState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eaxy.Content;
import org.eaxy.Node;
import org.eaxy.Xml;
import org.w3c.dom.Document;


public class ConvertToXML {
	/**
	 * Package filter, set by generateXML or main and compared case-insensitively with the part of
	 * each window title before '/'.
	 */
	static String packName;

	/**
	 * Maps short size and spacing names to their android attribute names.
	 */
	public static final Map<String, String> SIZE_TO_BE_APPENDED_TO_DYNAMIC = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			put("width", "android:layout_width");
			put("height", "android:layout_height");

			put("minWidth", "android:minWidth");
			put("minHeight", "android:minHeight");

			put("weight", "android:layout_weight");

			put("paddingLeft", "android:paddingLeft");
			put("paddingRight", "android:paddingRight");
			put("paddingTop", "android:paddingTop");
			put("paddingBottom", "android:paddingBottom");

			put("marginLeft", "android:layout_marginLeft");
			put("marginRight", "android:layout_marginRight");
			put("marginTop", "android:layout_marginTop");
			put("marginBottom", "android:layout_marginBottom");

			put("generalMarginExists", "generalMarginExists");
			put("generalPaddingExists", "generalPaddingExists");

			put("textSize", "android:textSize");

			put("origin", "origin");

			put("effective-id", "'effective-id");

		}
	};

	/**
	 * Flattened names of a view's offset properties, in the category + "__" + name form that
	 * viewNodeToElement builds; addSizeAttributes matches keys against these case-insensitively.
	 */
	public static final Map<String, String> BOUNDS_ATTRIBUTES = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			put("left", "layout__left");
			put("right", "layout__right");
			put("top", "layout__top");
			put("bottom", "layout__bottom");
		}
	};

	/**
	 * Output whitelist for writestaticXML, keyed by the "android-" names that addSizeAttributes
	 * stores. Only these keys, plus initialBounds and visible, reach the written file.
	 */
	public static final Map<String, String> ATTRIBUTES_TO_WRITE = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{

			put("resource-id", "resource-id");

			put("dynamic_height", "dynamic_height");
			put("dynamic_width", "dynamic_width");
			put("clickable", "clickable");
			put("android-layout_height", "android:layout_height");
			put("android-layout_width", "android:layout_width");

			put("android-minWidth", "android:minWidth");
			put("android-minHeight", "android:minHeight");

			put("android-layout_weight", "android:layout_weight");

			put("android-paddingLeft", "android:paddingLeft");
			put("android-paddingRight", "android:paddingRight");
			put("android-paddingTop", "android:paddingTop");
			put("android-paddingBottom", "android:paddingBottom");

			put("android-layout_marginLeft", "android:layout_marginLeft");
			put("android-layout_marginRight", "android:layout_marginRight");
			put("android-layout_marginTop", "android:layout_marginTop");
			put("android-layout_marginBottom", "android:layout_marginBottom");

			put("generalMarginExists", "generalMarginExists");
			put("generalPaddingExists", "generalPaddingExists");

			put("android-textSize", "android:textSize");

		}
	};

	/**
	 * Maps dump property names, either flattened names or keys inside the layoutParams string, to
	 * output names. For example, padding__paddingLeft is stored as android-paddingLeft, and
	 * ATTRIBUTES_TO_WRITE turns that back into android:paddingLeft. The numeric keys only match
	 * layoutParams entries literally.
	 */
	public static final Map<String, String> IMPORTANT_ATTRIBUTES = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			put("id", "resource-id");
			put("layout__height", "dynamic_height");
			put("layout__width", "dynamic_width");
			put("misc__clickable", "clickable");
			put("20", "android:layout_height");
			put("19", "android:layout_width");

			put("measurement__minWidth", "android:minWidth");
			put("measurement__minHeight", "android:minHeight");

			put("104", "android:layout_weight");

			put("padding__paddingLeft", "android:paddingLeft");
			put("padding__paddingRight", "android:paddingRight");
			put("padding__paddingTop", "android:paddingTop");
			put("padding__paddingBottom", "android:paddingBottom");

			put("98", "android:layout_marginLeft");
			put("99", "android:layout_marginRight");
			put("100", "android:layout_marginTop");
			put("101", "android:layout_marginBottom");

			put("generalMarginExists", "generalMarginExists");
			put("generalPaddingExists", "generalPaddingExists");

			put("text__textSize", "android:textSize");

			put("origin", "origin");
			put("effective-id", "'effective-id");
			put("misc__visibility", "visible");

		}
	};

	/**
	 * Recursively generate {@link org.eaxy.Element}s from {@link ViewNode}s.
	 */
	private static org.eaxy.Element viewNodeToElement(ViewNode node) {
		// Pre-allocate room for all properties and children
		List<ViewProperty> properties = node.getProperties();
		// The capacity counts one slot per property plus one per child, because both attributes
		// and child elements go into the same content list.
		List<Content> contents = new ArrayList<>(properties.size() + node.getChildCount());

		for (ViewProperty prop : node.getProperties()) {
			String propName = prop.getName();
			// Ignore internal bookkeeping properties
			if (propName.equals("__name__") || propName.equals("__hash__") || propName.equals("__attrCount__")
					|| propName.equals("__childCount__")) {
				continue;
			}

			try {

				// The category prefix yields names such as text__textSize, which is the form that
				// IMPORTANT_ATTRIBUTES and BOUNDS_ATTRIBUTES expect.
				String category = prop.getCategory();
				if (category != null) {

					contents.add(Xml.attr(category + "__" + propName, prop.getValue()));
				} else {

					contents.add(Xml.attr(propName, prop.getValue()));
				}
			} catch (Exception e) {
				// When a property fails, it is skipped and the rest of the node is still built.
				System.out.println("Error in parsing 147");
			}

		}
		for (ViewNode child : node.getChildren()) {

			contents.add(viewNodeToElement(child));

		}
		// '$' from nested class names is not a valid XML name character.
		return Xml.el(node.getName().replace("$", "_"), contents);
	}

	private static void processDump(File dump, File out) throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		// The whole dump is read at once, and each view root's data is then parsed on its own.
		ClientViewState cvs = objectMapper.readValue(dump, ClientViewState.class);
		List<Content> windows = new ArrayList<>();
		for (ViewRootState vrs : cvs.viewRoots) {
			ViewNodeV2Parser parser = new ViewNodeV2Parser();
			ViewNode node = parser.parse(vrs.data);

			// The title attribute is what processEachActivity uses to pick the package and
			// activity.
			windows.add(Xml.el("window", Xml.attr("title", vrs.title), viewNodeToElement(node)));

		}

		processEachActivity(windows, out);
	}

	private static void processEachActivity(List<Content> windows, File out) {

		String activityName = "";
		org.eaxy.Element newRoot = null;
		for (Content win : windows) {
			org.eaxy.Element e = (org.eaxy.Element) win;

			String title = e.attr("title");
			// Titles are expected as "package/activity"; one without '/', such as a popup's, is skipped.
			if (title == null || !title.contains("/"))
				continue;
			// A title such as "pkg/Main" gives pack "pkg" and activityName "Main". Any parts after
			// a second '/' are ignored.
			String[] arr = title.split("/");
			activityName = arr[1];
			String pack = arr[0];

			if (!pack.equalsIgnoreCase(packName))
				continue;

			// The reset stops a content element from an earlier window being written again for
			// this window.
			newRoot = null;
			Queue<org.eaxy.Element> q = new LinkedList<>();
			q.add(e);
			// The break below only ends the scan of the current children, while the queue keeps
			// draining. newRoot therefore ends as the last "id/content" element in breadth-first
			// order.
			while (!q.isEmpty()) {
				org.eaxy.Element currElement = q.remove();

				for (Node cE : currElement.children()) {
					org.eaxy.Element child = (org.eaxy.Element) cE;
					String id = child.attr("id");
					if (id != null && id.equalsIgnoreCase("id/content")) {
						newRoot = child;
						break;

					}
				}

				for (Node child : currElement.children()) {
					q.add((org.eaxy.Element) child);
				}

			}
			if (newRoot != null) {
				// Every matching window of one dump writes to the same refined path, so the file
				// left on disk comes from the last such window.
				parseToUIAutomator(newRoot, out);
			}
		}
	}

	private static void parseToUIAutomator(org.eaxy.Element newRoot, File out) {
		Queue<org.eaxy.Element> q = new LinkedList<>();
		// A content element with more than one child ends the whole process with status 1.
		if (newRoot.children().size() > 1) {
			System.out.println("ERROR.... Contnet has multiple child");
			System.exit(1);
		} else if (newRoot.children() != null & newRoot.children().size() > 0) {
			// A content element with no children skips the bounds pass but is still written.
			q.add(newRoot);
		}

		while (!q.isEmpty()) {
			org.eaxy.Element currElement = q.remove();

			// Breadth-first order means a parent's bounds are computed, and stored on its children
			// as parentBounds, before any child is processed.
			String parentBounds = addSizeAttributes(currElement);

			for (Node ch : currElement.children()) {
				org.eaxy.Element child = (org.eaxy.Element) ch;
				child.attr("parentBounds", parentBounds);
				q.add(child);
			}
		}
		// For example, ".../result/3.xml" becomes ".../result/3_Refined.xml". The plain out path
		// itself is not written here.
		String refinedFile = out.getAbsolutePath().replace(".xml", "_Refined.xml");
		writestaticXML(newRoot, refinedFile);

	}

	private static String addSizeAttributes(org.eaxy.Element currElement) {
		String bounds = "left,top,right,bottom";
		int pLeft = 0, pTop = 0, left = 0, top = 0, right = 0, bottom = 0;
		int height = 0, width = 0;

		for (String key : currElement.attrs().keySet()) {

			String att = currElement.attrs().get(key);
			if (key.equalsIgnoreCase("parentBounds")) {
				// Only the parent's left and top values are used, as the origin for this view's
				// offsets.
				String[] pBounds = att.split(",");
				pLeft = Integer.parseInt(pBounds[0]);
				pTop = Integer.parseInt(pBounds[1]);
			}
			if (key.equalsIgnoreCase("layoutParams")) {
				// With braces stripped, the text is split on ',' and then on '='. For example,
				// "{a=1, b=2}" gives the pairs a/1 and b/2, and each is trimmed before lookup.
				att = att.replace("{", "");
				att = att.replace("}", "");
				String[] arr = att.split(",");
				for (String a : arr) {
					String[] b = a.split("=");

					if (IMPORTANT_ATTRIBUTES.containsKey(b[0].trim())) {
						String attName = IMPORTANT_ATTRIBUTES.get(b[0].trim()).replace("android:", "android-");
						String val = b[1].trim();
						currElement.attr(attName, val);

					}
				}

			} else {
				if (IMPORTANT_ATTRIBUTES.containsKey(key)) {

					String attName = IMPORTANT_ATTRIBUTES.get(key.trim()).replace("android:", "android-");

					currElement.attr(attName, att);

				} else {
					// right and bottom are parsed here but are replaced below by values derived
					// from the size.
					if (BOUNDS_ATTRIBUTES.get("left").equalsIgnoreCase(key)) {
						left = Integer.parseInt(att);

					} else if (BOUNDS_ATTRIBUTES.get("top").equalsIgnoreCase(key)) {
						top = Integer.parseInt(att);

					} else if (BOUNDS_ATTRIBUTES.get("right").equalsIgnoreCase(key)) {
						right = Integer.parseInt(att);

					} else if (BOUNDS_ATTRIBUTES.get("bottom").equalsIgnoreCase(key)) {
						bottom = Integer.parseInt(att);

					}
				}
			}

		}
		String h = currElement.attr("dynamic_height");
		String w = currElement.attr("dynamic_width");
		// These come from layout__height and layout__width through IMPORTANT_ATTRIBUTES. If either
		// is missing, parseInt throws.
		height = Integer.parseInt(h);
		width = Integer.parseInt(w);

		// Worked example: parent bounds "100,200,…", with left 10, top 20, width 50 and height 30,
		// give 110,220,160,250.
		left = pLeft + left;
		top = pTop + top;
		right = left + width;
		bottom = top + height;
		// The placeholders are replaced in order. Digits never contain the later placeholder
		// words, so earlier replacements cannot be hit again.
		bounds = bounds.replace("left", left+ "");
		bounds = bounds.replace("top", top+ "");
		bounds = bounds.replace("right", right+ "");
		bounds = bounds.replace("bottom", bottom+ "");
		currElement.attr("initialBounds", bounds);


		return bounds;

	}

		public static org.w3c.dom.Element writestaticXML(org.eaxy.Element originalRoot, String newFile) {
		org.w3c.dom.Element root = null;
		
		Document document;
		try {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

			Queue<org.eaxy.Element> q = new LinkedList<>();
			q.add(originalRoot);

			DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
			document = documentBuilder.newDocument();

			String namespaceURL = "http://schemas.android.com/apk/res/android";

			int i = 0;

			while (!q.isEmpty()) {
				org.eaxy.Element currElement = q.remove();
				// The eaxy tree is walked breadth-first, and each element becomes a new DOM
				// element named after the local tag name.
				org.w3c.dom.Element domE = document.createElement(currElement.getName().getName());
				for (String key : currElement.attrs().keySet()) {

					if (ATTRIBUTES_TO_WRITE.containsKey(key)) {
						domE.setAttribute(ATTRIBUTES_TO_WRITE.get(key), currElement.attrs().get(key));
					}
					else if("initialBounds".equalsIgnoreCase(key)) {
						String bounds = currElement.attrs().get(key);
						String[] b = bounds.split(",");
						// For example, "110,220,160,250" is written as "[110,220][160,250]".
						String boundsString = String.format("[%s,%s][%s,%s]", b[0], b[1], b[2], b[3]);
						domE.setAttribute("bounds", boundsString);
					}
					else if("visible".equalsIgnoreCase(key)) {
						// The visibility value stored under "visible" by addSizeAttributes is
						// written out as Visibility.
						domE.setAttribute("Visibility", currElement.attrs().get(key));
					}

				}

				// The first element becomes the document root. Every later element is appended
				// straight to that root, so the output is flat, with all descendants as root
				// children in breadth-first order.
				if (i == 0) {
					document.appendChild(domE);
					root = domE;
					i++;
				} else {
					root.appendChild(domE);
				}

				for (Node child : currElement.children()) {
					org.eaxy.Element cElement = (org.eaxy.Element) child;
					q.add(cElement);
				}
			}
			// The android namespace is declared once, on the root.
			root.setAttribute("xmlns:android", namespaceURL);
			DOMSource source = new DOMSource(root);

			System.out.println("XML written to " + newFile);
			StreamResult result = new StreamResult(new File(newFile));
			transformer.transform(source, result);
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		// The method always returns null. When a configuration or transform error occurs, it is
		// printed and no file is written.
		return null;
	}

	public static void generateXML(String subject, String activityName) throws Exception {
		packName = subject;
		// Dumps are read from dumps/<subject>/<activityName>, and results go to
		// xml/<subject>/result.
		File dumpDir = new File("dumps/" + subject + "/" + activityName);

		File outputDir = new File("xml/" + subject + "/result");
		if (!outputDir.exists() && !outputDir.mkdirs()) {
			throw new Exception();
		}

		// If the directory does not exist, listFiles returns null and the next line throws.
		File[] files = dumpDir.listFiles(pathname -> pathname.getName().endsWith(".json"));

		List<File> filesSorted = new ArrayList<>(Arrays.asList(files));

		int suffixLen = ".json".length();
		// Each name must be an integer before ".json", so 2.json sorts before 10.json. A
		// non-numeric name throws NumberFormatException.
		filesSorted.sort((o1, o2) -> {
			String n1 = o1.getName();
			String n2 = o2.getName();
			int i1 = Integer.parseInt(n1.substring(0, n1.length() - suffixLen));
			int i2 = Integer.parseInt(n2.substring(0, n2.length() - suffixLen));

			return i1 - i2;
		});

		int count = filesSorted.size();
		int progress = 0;
		for (File f : filesSorted) {
			// The .xml path is handed on, and parseToUIAutomator derives the "_Refined" file name
			// from it.
			File out = new File(outputDir, f.getName().replace(".json", ".xml"));
			processDump(f, out);
			progress++;
			System.out.println("Wrote " + out + " (" + progress + "/" + count + ")");
		}

	}

	/**
	 * Same steps as generateXML, but with a fixed package and a fixed "ss" dump subdirectory.
	 */
	public static void main(String[] args) throws Exception {

		String sub = "com.fitbit.FitbitMobile";
		packName = sub;

		File dumpDir = new File("dumps/" + sub + "/ss");
		File outputDir = new File("xml/" + sub + "/result");
		if (!outputDir.exists() && !outputDir.mkdirs()) {
			throw new Exception();
		}

		File[] files = dumpDir.listFiles(pathname -> pathname.getName().endsWith(".json"));

		List<File> filesSorted = new ArrayList<>(Arrays.asList(files));

		int suffixLen = ".json".length();
		filesSorted.sort((o1, o2) -> {
			String n1 = o1.getName();
			String n2 = o2.getName();
			int i1 = Integer.parseInt(n1.substring(0, n1.length() - suffixLen));
			int i2 = Integer.parseInt(n2.substring(0, n2.length() - suffixLen));

			return i1 - i2;
		});

		int count = filesSorted.size();
		int progress = 0;
		for (File f : filesSorted) {
			File out = new File(outputDir, f.getName().replace(".json", ".xml"));
			processDump(f, out);
			progress++;
			System.out.println("Wrote " + out + " (" + progress + "/" + count + ")");
		}

	}

}
