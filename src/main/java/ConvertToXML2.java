/*
 * Turns JSON view-hierarchy dumps of an Android app into XML files that hold one element per view,
 * with absolute bounds and a chosen set of Android attributes. processDump reads a dump with
 * Jackson and parses each view root with ViewNodeV2Parser. viewNodeToElement turns each root into
 * an eaxy element tree, wrapped in a window element that carries the root's title.
 * processEachActivity keeps the windows whose title names the package held in the static packName
 * and finds the view with id "id/content" in each. parseToUIAutomator walks that subtree
 * breadth-first, letting addSizeAttributes rename attributes and compute bounds from each parent's
 * bounds, and writestaticXML writes the result to a "_Refined.xml" file. packName must be set
 * before any dump is processed, as generateXML and main do.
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
import java.util.Collections;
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
import org.eaxy.Element;
import org.eaxy.Node;
import org.eaxy.Xml;
import org.w3c.dom.Document;

public class ConvertToXML2 {

    /**
     * Package name that window titles are matched against in processEachActivity; while it is null
     * no window passes the check, because equalsIgnoreCase(null) is false.
     */
    static String packName;
    /**
     * Maps short size, padding, margin and text-size keys to Android attribute names.
     */
    public static final Map<String, String> SIZE_TO_BE_APPENDED_TO_DYNAMIC = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;

	{
            put("width", "android:layout_width");
            put("height", "android:layout_height");
            put("minWidth", "android:minWidth");
            put("minHeight", "android:minHeight");
            put("weight","android:layout_weight");
            put("paddingLeft","android:paddingLeft");
            put("paddingRight","android:paddingRight");
            put("paddingTop","android:paddingTop");
            put("paddingBottom","android:paddingBottom");
            put("marginLeft","android:layout_marginLeft");
            put("marginRight","android:layout_marginRight");
            put("marginTop","android:layout_marginTop");
            put("marginBottom","android:layout_marginBottom");
            put("generalMarginExists","generalMarginExists");
            put("generalPaddingExists","generalPaddingExists");
            put("textSize", "android:textSize");
            put("origin", "origin");
            put("effective-id","'effective-id");
        }
    };

    /**
     * Names of the position attributes as built by viewNodeToElement from the layout category;
     * addSizeAttributes compares attribute names with these values, ignoring case, to pick out the
     * view's left, top, right and bottom offsets.
     */
    public static final Map<String, String> BOUNDS_ATTRIBUTES = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;

	{
    put("left","layout__left");
    put("right","layout__right");
    put("top","layout__top");
    put("bottom","layout__bottom");
}
};
    /**
     * Decides which attributes of the final tree reach the output file and under which name;
     * writestaticXML drops every attribute whose key is missing here, apart from initialBounds and
     * visible, which it handles itself.
     */
    public static final Map<String, String> ATTRIBUTES_TO_WRITE = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;

	{
            put("resource-id", "resource-id");
            put("dynamic_height", "dynamic_height");
            put("dynamic_width", "dynamic_width");
            put("clickable","clickable");

        // The "android-" keys match the names addSizeAttributes stores after replacing "android:"
        // with "android-", and they are mapped back to the colon form on output.
        put("android-layout_height","android:layout_height");
        put("android-layout_width","android:layout_width");
        put("android-minWidth","android:minWidth");
        put("android-minHeight","android:minHeight");
        put("android-layout_weight","android:layout_weight");
        put("android-paddingLeft","android:paddingLeft");
        put("android-paddingRight","android:paddingRight");
        put("android-paddingTop","android:paddingTop");
        put("android-paddingBottom","android:paddingBottom");
        put("android-layout_marginLeft","android:layout_marginLeft");
        put("android-layout_marginRight","android:layout_marginRight");
        put("android-layout_marginTop","android:layout_marginTop");
        put("android-layout_marginBottom","android:layout_marginBottom");
        put("generalMarginExists","generalMarginExists");
        put("generalPaddingExists","generalPaddingExists");
        put("android-textSize","android:textSize");

        // The text and meta keys match the raw category__name attributes made by
        // viewNodeToElement, which stay on the element after addSizeAttributes copies them, so
        // these values are written straight from the dump's own names.
        put("text__scaledTextSize","android:scaledTextSize");
        put("text__text","text");
        put("text__textAlignment","android:textAlignment");
        put("text__textDirection","android:textDirection");
        put("text__textStyle","android:textStyle");
            
        put("meta____attr__layout_gravity","android:layout_gravity");
        put("text__gravity","android:gravity");
        put("text__curTextColor","android:textColor");
        put("text__ellipsize","android:ellipsize");
        put("meta____attr__maxLines","android:maxLines");
        put("meta____attr__lines","android:lines");
        put("meta____attr__singleLine","android:singleLine");
        put("meta____attr__layout_toRightOf","android:layout_toRightOf");
        put("meta____attr__layout_toLeftOf","android:layout_toLeftOf");
        put("meta____attr__layout_below","android:layout_below");
        put("meta____attr__layout_above","android:layout_above");
        put("meta____attr__layout_alignBaseline","android:layout_alignBaseline");
        put("meta____attr__layout_alignBottom","android:layout_alignBottom");
        put("meta____attr__layout_alignLeft","android:layout_alignLeft");
        put("meta____attr__layout_alignRight","android:layout_alignRight");
        put("meta____attr__layout_alignTop","android:layout_alignTop");
        put("meta____attr__layout_alignParentBottom","android:layout_alignParentBottom");
        put("meta____attr__layout_alignParentLeft","android:layout_alignParentLeft");
        put("meta____attr__layout_alignParentRight","android:layout_alignParentRight");
        put("meta____attr__layout_alignParentTop","android:layout_alignParentTop");
        put("meta____attr__layout_centerHorizontal","android:layout_centerHorizontal");
        put("meta____attr__layout_centerVertical","android:layout_centerVertical");
        put("meta____attr__layout_centerInParent","android:layout_centerInParent");
        put("meta____attr__layout_toStartOf","android:layout_toStartOf");
        put("meta____attr__layout_toEndOf","android:layout_toEndOf");
        put("meta____attr__layout_alignStart","android:layout_alignStart");
        put("meta____attr__layout_alignEnd","android:layout_alignEnd");
        put("meta____attr__layout_alignParentStart","android:layout_alignParentStart");
        put("meta____attr__layout_alignParentEnd","android:layout_alignParentEnd");
        put("meta____attr__layout_marginStart","android:layout_marStartMeta");
        put("meta____attr__layout_marginEnd","android:layout_marEndMeta");
        put("meta____attr__layout_margin","android:layout_marMeta");
        put("meta____attr__layout_marginLeft","android:layout_marLeftMeta");
        put("meta____attr__layout_marginRight","android:layout_marginRightMeta");
        put("meta____attr__layout_marginTop","android:layout_marTopMeta");
        put("meta____attr__layout_marginBottom","android:layout_marBottomMeta");
        put("meta____attr__layout_alignWithParentIfMissing","android:layout_alignWithParentIfMissing");


        put("meta____attr__layout_constraintLeft_toLeftOf","android:layout_constraintLeft_toLeftOf");
        put("meta____attr__layout_constraintLeft_toRightOf","android:layout_constraintLeft_toRightOf");
        put("meta____attr__layout_constraintRight_toLeftOf","android:layout_constraintRight_toLeftOf");
        put("meta____attr__layout_constraintRight_toRightOf","android:layout_constraintRight_toRightOf");
        put("meta____attr__layout_constraintTop_toTopOf","android:layout_constraintTop_toTopOf");
        put("meta____attr__layout_constraintTop_toBottomOf","android:layout_constraintTop_toBottomOf");
        put("meta____attr__layout_constraintBottom_toTopOf","android:layout_constraintBottom_toTopOf");
        put("meta____attr__layout_constraintBottom_toBottomOf","android:layout_constraintBottom_toBottomOf");
        put("meta____attr__layout_constraintBaseline_toBaselineOf","android:layout_constraintBaseline_toBaselineOf");
        put("meta____attr__layout_constraintStart_toEndOf","android:layout_constraintStart_toEndOf");
        put("meta____attr__layout_constraintStart_toStartOf","android:layout_constraintStart_toStartOf");
        put("meta____attr__layout_constraintEnd_toStartOf","android:layout_constraintEnd_toStartOf");
        put("meta____attr__layout_constraintEnd_toEndOf","android:layout_constraintEnd_toEndOf");
        put("meta____attr__layout_constraintHorizontal_bias","android:layout_constraintHorizontal_bias");
        put("meta____attr__layout_constraintVertical_bias","android:layout_constraintVertical_bias");
        put("meta____attr__layout_constraintDimensionRatio","android:layout_constraintDimensionRatio");
        put("meta____attr__layout_constraintHorizontal_weight","android:layout_constraintHorizontal_weight");
        put("meta____attr__layout_constraintVertical_weight","android:layout_constraintVertical_weight");
        put("meta____attr__layout_constraintHorizontal_chainStyle","android:layout_constraintHorizontal_chainStyle");
        put("meta____attr__layout_constraintVertical_chainStyle","android:layout_constraintVertical_chainStyle");
        put("meta____attr__layout_constraintWidth_default","android:layout_constraintWidth_default");
        put("meta____attr__layout_constraintHeight_default","android:layout_constraintHeight_default");
        put("meta____attr__layout_constraintWidth_min","android:layout_constraintWidth_min");
        put("meta____attr__layout_constraintWidth_max","android:layout_constraintWidth_max");
        put("meta____attr__layout_constraintHeight_min","android:layout_constraintHeight_min");
        put("meta____attr__layout_constraintHeight_max","android:layout_constraintHeight_max");
        put("meta____attr__layout_goneMarginLeft","android:layout_goneMarginLeft");
        put("meta____attr__layout_goneMarginTop","android:layout_goneMarginTop");
        put("meta____attr__layout_goneMarginRight","android:layout_goneMarginRight");
        put("meta____attr__layout_goneMarginBottom","android:layout_goneMarginBottom");
        put("meta____attr__layout_goneMarginStart","android:layout_goneMarginStart");
        put("meta____attr__layout_goneMarginEnd","android:layout_goneMarginEnd");

        }
    };

        /**
         * Internal names for the four margins in the order left, top, right, bottom;
         * handleAddingMargins indexes this list by position, so reordering it would swap the
         * margins written.
         */
        public static final ArrayList<String> MARGINS_ATTRIBUTES = new ArrayList<String>() {
		private static final long serialVersionUID = 1L;

	{
	    add("android-layout_marginLeft");
	    add("android-layout_marginTop");
	    add("android-layout_marginRight");
	    add("android-layout_marginBottom");
        }
    };
    /**
     * Maps incoming names, either element attributes in category__name form or keys inside the
     * layoutParams string, to the names addSizeAttributes stores; a value starting with "android:"
     * has that prefix changed to "android-" before use. For example layout__height becomes
     * dynamic_height, which addSizeAttributes later parses as the view's height.
     */
    public static final Map<String, String> IMPORTANT_ATTRIBUTES = new HashMap<String, String>() {
    private static final long serialVersionUID = 1L;
	{
		put("id","resource-id");
		put("layout__height","dynamic_height");
		put("layout__width","dynamic_width");
		put("misc__clickable","clickable");
		// Numeric keys like these match pairs inside the layoutParams string, which
		// addSizeAttributes also looks up in this map.
		put("20","android:layout_height");
		put("19","android:layout_width");
		put("measurement__minWidth","android:minWidth");
		put("measurement__minHeight","android:minHeight");
		put("padding__paddingLeft","android:paddingLeft");
		put("padding__paddingRight","android:paddingRight");
		put("padding__paddingTop","android:paddingTop");
		put("padding__paddingBottom","android:paddingBottom");
		put("generalMarginExists","generalMarginExists");
		put("generalPaddingExists","generalPaddingExists");
		put("text__textSize","android:textSize");
		put("origin", "origin");
		put("effective-id","'effective-id");
		put("misc__visibility","visible");
        put("text__scaledTextSize","android:scaledTextSize");
        put("text__text","text");
        put("text__textAlignment","android:textAlignment");
        put("text__textDirection","android:textDirection");
        put("text__textStyle","android:textStyle");
        put("meta____attr__layout_gravity","android:layout_gravity");
        put("text__gravity","android:gravity");
        put("text__curTextColor","android:textColor");
        put("text__ellipsize","android:ellipsize");
        put("meta____attr__maxLines","android:maxLines");
        put("meta____attr__lines","android:lines");
        put("meta____attr__singleLine","android:singleLine");
        put("meta____attr__layout_toRightOf","android:layout_toRightOf");
        put("meta____attr__layout_toLeftOf","android:layout_toLeftOf");
        put("meta____attr__layout_below","android:layout_below");
        put("meta____attr__layout_above","android:layout_above");
        put("meta____attr__layout_alignBaseline","android:layout_alignBaseline");
        put("meta____attr__layout_alignBottom","android:layout_alignBottom");
        put("meta____attr__layout_alignLeft","android:layout_alignLeft");
        put("meta____attr__layout_alignRight","android:layout_alignRight");
        put("meta____attr__layout_alignTop","android:layout_alignTop");
        put("meta____attr__layout_alignParentBottom","android:layout_alignParentBottom");
        put("meta____attr__layout_alignParentLeft","android:layout_alignParentLeft");
        put("meta____attr__layout_alignParentRight","android:layout_alignParentRight");
        put("meta____attr__layout_alignParentTop","android:layout_alignParentTop");
        put("meta____attr__layout_centerHorizontal","android:layout_centerHorizontal");
        put("meta____attr__layout_centerVertical","android:layout_centerVertical");
        put("meta____attr__layout_centerInParent","android:layout_centerInParent");
        put("meta____attr__layout_toStartOf","android:layout_toStartOf");
        put("meta____attr__layout_toEndOf","android:layout_toEndOf");
        put("meta____attr__layout_alignStart","android:layout_alignStart");
        put("meta____attr__layout_alignEnd","android:layout_alignEnd");
        put("meta____attr__layout_alignParentStart","android:layout_alignParentStart");
        put("meta____attr__layout_alignParentEnd","android:layout_alignParentEnd");
        put("meta____attr__layout_marginStart","android:layout_marStartMeta");
        put("meta____attr__layout_marginEnd","android:layout_marEndMeta");
        put("meta____attr__layout_margin","android:layout_marMeta");
        put("meta____attr__layout_marginLeft","android:layout_marLeftMeta");
        put("meta____attr__layout_marginRight","android:layout_marRightMeta");
        put("meta____attr__layout_marginTop","android:layout_marTopMeta");
        put("meta____attr__layout_marginBottom","android:layout_marBottomMeta");
        put("meta____attr__layout_alignWithParentIfMissing","android:layout_alignWithParentIfMissing");
        put("meta____attr__layout_constraintLeft_toLeftOf","android:layout_constraintLeft_toLeftOf");
        put("meta____attr__layout_constraintLeft_toRightOf","android:layout_constraintLeft_toRightOf");
        put("meta____attr__layout_constraintRight_toLeftOf","android:layout_constraintRight_toLeftOf");
        put("meta____attr__layout_constraintRight_toRightOf","android:layout_constraintRight_toRightOf");
        put("meta____attr__layout_constraintTop_toTopOf","android:layout_constraintTop_toTopOf");
        put("meta____attr__layout_constraintTop_toBottomOf","android:layout_constraintTop_toBottomOf");
        put("meta____attr__layout_constraintBottom_toTopOf","android:layout_constraintBottom_toTopOf");
        put("meta____attr__layout_constraintBottom_toBottomOf","android:layout_constraintBottom_toBottomOf");
        put("meta____attr__layout_constraintBaseline_toBaselineOf","android:layout_constraintBaseline_toBaselineOf");
        put("meta____attr__layout_constraintStart_toEndOf","android:layout_constraintStart_toEndOf");
        put("meta____attr__layout_constraintStart_toStartOf","android:layout_constraintStart_toStartOf");
        put("meta____attr__layout_constraintEnd_toStartOf","android:layout_constraintEnd_toStartOf");
        put("meta____attr__layout_constraintEnd_toEndOf","android:layout_constraintEnd_toEndOf");
        put("meta____attr__layout_constraintHorizontal_bias","android:layout_constraintHorizontal_bias");
        put("meta____attr__layout_constraintVertical_bias","android:layout_constraintVertical_bias");
        put("meta____attr__layout_constraintDimensionRatio","android:layout_constraintDimensionRatio");
        put("meta____attr__layout_constraintHorizontal_weight","android:layout_constraintHorizontal_weight");
        put("meta____attr__layout_constraintVertical_weight","android:layout_constraintVertical_weight");
        put("meta____attr__layout_constraintHorizontal_chainStyle","android:layout_constraintHorizontal_chainStyle");
        put("meta____attr__layout_constraintVertical_chainStyle","android:layout_constraintVertical_chainStyle");
        put("meta____attr__layout_constraintWidth_default","android:layout_constraintWidth_default");
        put("meta____attr__layout_constraintHeight_default","android:layout_constraintHeight_default");
        put("meta____attr__layout_constraintWidth_min","android:layout_constraintWidth_min");
        put("meta____attr__layout_constraintWidth_max","android:layout_constraintWidth_max");
        put("meta____attr__layout_constraintHeight_min","android:layout_constraintHeight_min");
        put("meta____attr__layout_constraintHeight_max","android:layout_constraintHeight_max");
        put("meta____attr__layout_goneMarginLeft","android:layout_goneMarginLeft");
        put("meta____attr__layout_goneMarginTop","android:layout_goneMarginTop");
        put("meta____attr__layout_goneMarginRight","android:layout_goneMarginRight");
        put("meta____attr__layout_goneMarginBottom","android:layout_goneMarginBottom");
        put("meta____attr__layout_goneMarginStart","android:layout_goneMarginStart");
        put("meta____attr__layout_goneMarginEnd","android:layout_goneMarginEnd");
           
    }};

    /**
     * Recursively copies a parsed view node into an eaxy element: each kept property becomes an
     * attribute and each child view a nested element, so the element tree mirrors the view tree.
     * Properties come first in the contents list, followed by the children in their original
     * order.
     */
    private static org.eaxy.Element viewNodeToElement(ViewNode node) {
        List<ViewProperty> properties = node.getProperties();
        List<Content> contents = new ArrayList<>(properties.size() + node.getChildCount());
        for (ViewProperty prop : node.getProperties()) {
        	String propName = prop.getName();
            if (propName.equals("__name__") || propName.equals("__hash__") || propName.equals("__attrCount__") || propName.equals("__childCount__")) {
                continue;
            }
            try {
                String category = prop.getCategory();
            	// A property with a category is stored as category__name, the form the lookup
            	// tables expect; category "layout" with name "height" gives layout__height, and
            	// category "meta" with name "__attr__layout_gravity" gives
            	// meta____attr__layout_gravity.
            	if (category != null) {
            	contents.add(Xml.attr(category + "__" + propName, prop.getValue()));
            } else {
            	contents.add(Xml.attr(propName, prop.getValue()));
            }
            } catch (Exception e) {
            	// An exception while reading or adding one property only drops that attribute and
            	// prints a message; the remaining properties and the children are still converted.
            	System.out.println("Error in parsing 147");
            }
                 
        }
        for (ViewNode child : node.getChildren()) {
            contents.add(viewNodeToElement(child));
        }
        // A "$" is not allowed in an XML element name, so it is replaced by "_" in the view's
        // name; Outer$Inner becomes Outer_Inner.
        return Xml.el(node.getName().replace("$", "_"), contents);
    }

    /**
     * Reads one dump file and hands its windows to processEachActivity; the path of out is used to
     * derive the names of the files written.
     */
    private static void processDump(File dump, File out) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();

        // Jackson maps the JSON onto ClientViewState; each view root in it carries a title and the
        // data handed to the parser.
        ClientViewState cvs = objectMapper.readValue(dump, ClientViewState.class);
        
        List<Content> windows = new ArrayList<>();
        for (ViewRootState vrs : cvs.viewRoots) {
            // A new parser is made for each view root, and each root becomes one window element
            // whose title attribute is later split into package and activity.
            ViewNodeV2Parser parser = new ViewNodeV2Parser();
			ViewNode node = parser.parse(vrs.data);
            windows.add(Xml.el("window", Xml.attr("title", vrs.title), viewNodeToElement(node)));
        }

        processEachActivity(windows, out);
 
    }

	/**
	 * Picks the windows that belong to the target package, finds the content view inside each and
	 * converts the subtree below it. A window whose title names another package is skipped, and a
	 * window without an id/content element produces no file.
	 */
	private static void processEachActivity(List<Content> windows, File out) {
	        String activityName = "";
	        Element newRoot = null;
	        boolean multipleWindows = false;
	        // multipleWindows counts every window, including those skipped below, so a dump with
	        // one app window and one popup still gets numbered output names.
	        if (windows.size() > 1) {
		    	 multipleWindows = true;
	        }
	        int window_count = 1;
	        for (Content win : windows) {
	        	Element e = (Element) win;
		        String title = e.attr("title");
		        // Title must hold a "/", as in "pkg/Activity": arr[0] is the package, arr[1] the
		        // activity. A title without "/", such as a popup's, is skipped.
		        if (title == null || !title.contains("/")) {
		        	continue;
		        }
		        String[] arr = title.split("/");
		       activityName = arr[1];
		       String pack = arr[0];
		        // The package part is compared with packName ignoring case, so a title
		        // "Com.Example/Main" matches packName "com.example".
		        if (!pack.equalsIgnoreCase(packName)) {
		        	continue;
		        }
		        
		        // newRoot is reset for each window so that a window without a content view does
		        // not reuse the previous window's root.
		        newRoot = null;
		        Queue<Element> q = new LinkedList<Element>();
		        q.add(e);
		        // Breadth-first search for an element whose id equals id/content, ignoring case.
		        // The break only ends the scan of one element's children; the queue keeps
		        // draining, so when several elements match, the one reached last in breadth-first
		        // order is kept.
		        while (!q.isEmpty()) {
		            Element currElement = q.remove();
		            for (Node cE : currElement.children()) {
		            	// The cast holds because viewNodeToElement only adds attributes and
		            	// elements as contents, so every child node is an element.
		            	Element child = (Element) cE;
		            	String id = child.attr("id");
		            	if (id != null && id.equalsIgnoreCase("id/content")) {
		            		newRoot = child;
		            		break;
		            		
		            	}
		            }
		            for (Node child : currElement.children()) {
		                q.add((Element) child);
		            }
		        }
		        if (newRoot != null) {
		        	parseToUIAutomator(newRoot, out, window_count, multipleWindows);
		        }
		        // The counter advances only for windows that passed the title and package checks,
		        // whether or not a content view was found; with three windows where the first has
		        // no "/" in its title, the other two are numbered 1 and 2.
		        window_count += 1;
	        	
	        }
	       
	}


	/**
	 * Computes bounds and renamed attributes for every element from the content view down, then
	 * writes that subtree to a file named after out. The content element itself is processed too
	 * and becomes the root of the output.
	 */
	private static void parseToUIAutomator(Element newRoot, File out, int window_count, boolean multipleWindows) {
		Queue<Element> q = new LinkedList<Element>();
		// With more than one child a message is printed but the subtree is still processed;
		// exactly one child is processed the same way; with no children nothing is queued, so no
		// bounds are computed, but the bare element is still written.
		if (newRoot.children().size() > 1) {
			System.out.println("ERROR.... Contnet has multiple child");
			q.add(newRoot);
		} else if (newRoot.children() != null & newRoot.children().size() > 0) {
			q.add(newRoot);
		}
		 // Breadth-first order is required: each child's parentBounds is set only after its
		 // parent's absolute bounds are computed, and addSizeAttributes reads parentBounds when
		 // the child is dequeued. The root has no parentBounds, so its offsets are taken relative
		 // to 0,0.
		 while (!q.isEmpty()) {
	            Element currElement = q.remove();
	            String parentBounds = addSizeAttributes(currElement);
	        for (Node ch : currElement.children()) {
            	Element child = (Element) ch;
            	child.attr("parentBounds", parentBounds);
            	q.add(child);
            }
		 }
		 String refinedFile = "";
		 // For out named 5.xml, a dump with several windows writes 5_2_Refined.xml for the second
		 // matching window, and a dump with a single window writes 5_Refined.xml.
		 if (multipleWindows)
		  { refinedFile = out.getAbsolutePath().replace(".xml", "_" + window_count + "_Refined.xml");
		  } else {
			  refinedFile = out.getAbsolutePath().replace(".xml", "_Refined.xml");
		  }
			 writestaticXML(newRoot, refinedFile);
		
	}


	/**
	 * Renames the element's known attributes, adds margins from layoutParams and computes the
	 * element's absolute bounds from its own offsets and its parent's bounds. The bounds are
	 * returned as "left,top,right,bottom" for the caller to store as parentBounds on each child,
	 * and they are also kept as initialBounds for output.
	 */
	private static String addSizeAttributes(Element currElement) {
		/*
		 * For Size, need parents left and Top
		 */
			String bounds = "left,top,right,bottom";
			int pLeft = 0;
			int pTop = 0;
			int left = 0;
			int top = 0;
			int right = 0;
			int bottom = 0;
			int height = 0;
			int width = 0;
			System.out.println("****************************************************************************************");
			System.out.println("Current Element: " + currElement.attr("id"));
			String id = currElement.attr("id");
			if (id != null && id.contains("constraintLayout_github")) {
				System.out.println("Found Content");
			}
			String att;
			String attName;
			for (String key: currElement.attrs().keySet()) {
				System.out.println("Kai this att is " + key);
				att = currElement.attrs().get(key);
				System.out.println("Kai this att is " + key + " and value is " + att);
				//Position Attributes
				if (key.equalsIgnoreCase("parentBounds")
						)
				{
					// Only the first two parts of the parent's bounds are used: the parent's
					// absolute left and top.
					String[] pBounds = att.split(",");
					pLeft = Integer.parseInt(pBounds[0]);
					pTop = Integer.parseInt(pBounds[1]);
				}
				// size attributes
				if (key.equalsIgnoreCase("layoutParams")) {
					// layoutParams is a brace-wrapped list of key=value pairs separated by commas;
					// after the braces are stripped each piece is split on "=", so every piece
					// must contain one, otherwise reading b[1] throws.
					att = att.replace("{", "");
					att = att.replace("}", "");
					String[] arr = att.split(",");
					// Margins are read from the numeric pairs first; then pairs whose key is in
					// IMPORTANT_ATTRIBUTES are copied, so a pair 20=48 sets android-layout_height
					// to 48.
					handleAddingMargins(arr, currElement);
					for (String a : arr) {
						String[] b = a.split("=");
						if (IMPORTANT_ATTRIBUTES.containsKey(b[0].trim())) {
							// Replacing "android:" with "android-" gives the internal name that
							// ATTRIBUTES_TO_WRITE maps back to the colon form on output; names
							// without that prefix, such as dynamic_height, stay as they are.
							attName = IMPORTANT_ATTRIBUTES.get(b[0].trim()).replace("android:", "android-");
							String val = b[1].trim();
							currElement.attr(attName, val);
						}
					}
				}
				else if (IMPORTANT_ATTRIBUTES.containsKey(key))
                {
					// The original attribute stays on the element and only a copy under the mapped
					// name is added; layout__width, for example, is copied to dynamic_width.
					attName = IMPORTANT_ATTRIBUTES.get(key.trim()).replace("android:", "android-");
					currElement.attr(attName, att);
				} else if (BOUNDS_ATTRIBUTES.get("left").equalsIgnoreCase(key)) {
					left = Integer.parseInt(att);
				} else if (BOUNDS_ATTRIBUTES.get("top").equalsIgnoreCase(key)) {
					top = Integer.parseInt(att);
				} else if (BOUNDS_ATTRIBUTES.get("right").equalsIgnoreCase(key)) {
					right = Integer.parseInt(att);
				} else if (BOUNDS_ATTRIBUTES.get("bottom").equalsIgnoreCase(key)) {
					bottom = Integer.parseInt(att);
				}
			}
			
			String h = currElement.attr("dynamic_height");
			String w = currElement.attr("dynamic_width");
			// Height and width come from the dynamic_height and dynamic_width copies made in the
			// loop, so the element must carry integer layout__height and layout__width attributes
			// or the parse fails.
			height = Integer.parseInt(h);
			width = Integer.parseInt(w);

			/*
			 * Set Position Attributes of current element to currElement
			 */
			
			left = pLeft + left;
			top = pTop + top;
			
			// The offsets read above are relative to the parent, so adding the parent's left and
			// top makes them absolute; right and bottom are then recomputed from width and height,
			// replacing any right or bottom read from the attributes. For parent bounds starting
			// 100,200 with layout__left 10, layout__top 20, width 50 and height 30, the result is
			// 110,220,160,250.
			right = left + width;
			bottom = top + height;
			
			// The placeholders are replaced one at a time in this order; the inserted numbers hold
			// no letters, so a later replacement never touches an earlier value.
			bounds = bounds.replace("left", left + "");
			bounds = bounds.replace("top", top + "");
			bounds = bounds.replace("right", right + "");
			bounds = bounds.replace("bottom", bottom + "");
			
			// initialBounds is the attribute writestaticXML turns into the bounds attribute.
			currElement.attr("initialBounds", bounds);
			
			return bounds;
	}

	// Numeric layout params starting at the first key above 97 are read as left, top, right and bottom margins
	private static void handleAddingMargins(String[] param_arr, Element currElement) {
		// Only pairs whose key and value both parse as int are collected; a repeated key keeps its
		// last value.
		HashMap<Integer, Integer> parameterDictionary = new HashMap<>();
		for (String a: param_arr) {
			// As in addSizeAttributes, every piece must contain "=", since b[1] is read without a
			// check.
			String[] b = a.split("=");
			String param_key = b[0].trim();
			String param_value = b[1].trim();
			if (isInteger(param_key) && isInteger(param_value)) {
				int param_key_int = Integer.parseInt(param_key);
				int param_value_int = Integer.parseInt(param_value);
				parameterDictionary.put(param_key_int, param_value_int);

			}

		}
		List<Integer> keys = new ArrayList<Integer>(parameterDictionary.keySet());
		// After the ascending sort, the first key above 97 is the smallest such key, and the next
		// three keys are taken to follow it.
		Collections.sort(keys);
		int firstKey = -1;
		for (int i = 0; i < keys.size(); i++) {
			if (keys.get(i) > 97) {
				firstKey = keys.get(i);
				break;
			}
		}
		System.out.println(parameterDictionary);
		System.out.println("Kai this is first key " + firstKey);
		// Without a numeric key above 97 no margins are added.
		if (firstKey == -1) {
			return;
		}
		// The three keys after firstKey must also be present, otherwise get returns null and
		// unboxing it throws. For pairs 98=4, 99=8, 100=4 and 101=8 the margins are left 4, top 8,
		// right 4 and bottom 8.
		int margin_left_val = parameterDictionary.get(firstKey);
		int margin_top_val = parameterDictionary.get(firstKey + 1);
		int margin_right_val = parameterDictionary.get(firstKey + 2);
		int margin_bottom_val = parameterDictionary.get(firstKey + 3);
		System.out.println("margin_left_val = " + margin_left_val);
		System.out.println("margin_top_val = " + margin_top_val);
		System.out.println("margin_right_val = " + margin_right_val);
		System.out.println("margin_bottom_val = " + margin_bottom_val);

		// These internal names are keys of ATTRIBUTES_TO_WRITE, so the margins appear in the
		// output as android:layout_marginLeft and the like.
		currElement.attr(MARGINS_ATTRIBUTES.get(0), margin_left_val + "");
		currElement.attr(MARGINS_ATTRIBUTES.get(1), margin_top_val + "");
		currElement.attr(MARGINS_ATTRIBUTES.get(2), margin_right_val + "");
		currElement.attr(MARGINS_ATTRIBUTES.get(3), margin_bottom_val + "");
	}

	/**
	 * True when the text parses as an int, so "-3" and "+5" count while "3.5" or a value beyond
	 * the int range does not.
	 */
	private static boolean isInteger(String paramValue) {
		try {
			Integer.parseInt(paramValue);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Builds a DOM document from the eaxy tree and writes it to newFile with an indenting
	 * transformer, keeping only mapped attributes, bounds and visibility. Errors from the XML
	 * setup or from writing are printed, not rethrown.
	 */
	public static org.w3c.dom.Element  writestaticXML(Element originalRoot, String newFile) {
	    
		org.w3c.dom.Element domE = null;
    	org.w3c.dom.Element root = null;
		try {
            TransformerFactory transformerFactory
                = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            // Indentation is switched on, and the Apache indent-amount output property sets four
            // spaces per level.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            
            Queue<Element> q = new LinkedList<Element>();
            q.add(originalRoot);
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
            Document document = documentBuilder.newDocument();
            String namespaceURL = "http://schemas.android.com/apk/res/android";
            
            int i = 0;
            // Breadth-first walk over the eaxy tree that creates one DOM element with the same
            // name for each node.
            while (!q.isEmpty()) {
                Element currElement = q.remove();
                domE = document.createElement(currElement.getName().getName());
                for (String key : currElement.attrs().keySet()) {

                    // Attributes without a mapping that are not initialBounds or visible are
                    // dropped, so layout__left or parentBounds never reach the file.
                    if (ATTRIBUTES_TO_WRITE.containsKey(key) ) {
                            domE.setAttribute(ATTRIBUTES_TO_WRITE.get(key), currElement.attrs().get(key));
                    }
                    else if ("initialBounds".equalsIgnoreCase(key)) {
                    	String bounds = currElement.attrs().get(key);
                    	String[] b = bounds.split(",");
                    	// initialBounds "110,220,160,250" is written as bounds
                    	// "[110,220][160,250]"; it must hold four comma-separated parts.
                    	String boundsString = String.format("[%s,%s][%s,%s]", b[0], b[1], b[2], b[3]);
                    	domE.setAttribute("bounds", boundsString);
                    } else if ("visible".equalsIgnoreCase(key)) {
                    	// visible, the copy of misc__visibility made by addSizeAttributes, is
                    	// written as Visibility.
                    	domE.setAttribute("Visibility", currElement.attrs().get(key));
                    }

                }
                // The first element visited becomes the document element and every later one is
                // appended directly to it, so the file holds the root with all its descendants as
                // flat siblings in breadth-first order rather than nested.
                if (i == 0) {
                	document.appendChild(domE);
                	root = domE;
                	i += 1;
                } else {
                	root.appendChild(domE);
                }
                
                for (Node child : currElement.children()) {
                	Element cElement = (Element) child;
                	q.add(cElement);
                }
                
            }
            
            // The android namespace is declared on the root as a plain attribute, so the android:
            // attribute names written above are bound to it when the file is read back.
            root.setAttribute("xmlns:android", namespaceURL);
            
            // Only the root element is passed as the source, which is enough because the document
            // holds nothing else.
            DOMSource source = new DOMSource(root);
            System.out.println("XML written to " + newFile);
            StreamResult result = new StreamResult(new File(newFile));
            transformer.transform(source, result);
            
        }catch (TransformerConfigurationException e) {
        e.printStackTrace();
    }
    catch (TransformerException e) {
        e.printStackTrace();
    } catch (ParserConfigurationException e) {
		e.printStackTrace();
	}
		// Always null; the built DOM is only written to the file, not returned.
		return null;
		
}

	/**
	 * Converts one dump: stores appName as packName, which processEachActivity filters window
	 * titles on, and converts StateDumpInput with XMLoutput as the base name for the files
	 * written.
	 */
	public static void generateXML(String appName, String StateDumpInput, String XMLoutput) throws Exception {

		packName = appName;

        System.out.println("complete_dump_path" + StateDumpInput);

        File dumpFile = new File(StateDumpInput);

		File outputXML = new File(XMLoutput);
        processDump(dumpFile, outputXML);

	}

    /**
     * Converts every numbered JSON dump of one hard-coded package in a fixed directory layout,
     * writing the refined files under xml/<package>/result.
     */
    public static void main(String[] args) throws Exception {

		String sub = "com.fitbit.FitbitMobile";
		packName = sub;
    	File dumpDir = new File("dumps/" + sub + "/ss");
		File outputDir = new File("xml/" + sub + "/result");
		// The output directory is created along with its parents when absent; if that fails, an
		// exception ends the run.
		if (!outputDir.exists()) {
			if (!outputDir.mkdirs()) {
				throw new Exception();
			}
		}
		// listFiles returns null when dumpDir does not exist or is not a directory, and building
		// the list then fails.
		File[] files = dumpDir.listFiles(pathname -> pathname.getName().endsWith(".json"));
		List<File> filesSorted = new ArrayList<>(Arrays.asList(files));
		int suffixLen = ".json".length();
		// Files are ordered by the number in their name rather than by text, so 2.json comes
		// before 10.json; a name whose part before .json is not an integer makes parseInt throw.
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
            // 5.json becomes 5.xml in outputDir, which only serves as the base for the _Refined
            // names written by parseToUIAutomator.
            File out = new File(outputDir, f.getName().replace(".json", ".xml"));
            processDump(f, out);

            progress += 1;
            System.out.println("Wrote " + out + " (" + progress + "/" + count + ")");
        }
    }
}
