/*
 * Turns a PPTX archive into an in-memory model: slide size, ordered slides with transformed
 * shapes, styled text, click actions, animations, transitions and backgrounds, plus copies of
 * every ppt/media/ entry in a cache directory. load first reads each XML and media entry to
 * enforce size limits, then parses parts into small XmlElement trees and charges one shared
 * ParseBudget. Theme and master styles are read once; each slide resolves its layout and inherited
 * background through per-part caches before walking its shape tree. Slide links become indexes
 * only after all slides parse. Broken theme, master, layout or background parts fall back to empty
 * defaults.
 */
package com.jalnotia.museumplayer;

import android.graphics.RectF;
import android.util.Xml;

import com.jalnotia.museumplayer.PptxTextStyles.BodyProperties;
import com.jalnotia.museumplayer.PptxTextStyles.Level;
import com.jalnotia.museumplayer.PptxTextStyles.Spacing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Parses a PPTX package into slides, shapes, text, animations and extracted media. */
public final class PptxPresentation {
    /**
     * Slide size in EMU, used when ppt/presentation.xml has no sldSz or its cx or cy cannot be
     * parsed; 12,192,000 by 6,858,000 is a 16:9 ratio, 13.333 by 7.5 inches at 914,400 EMU per
     * inch.
     */
    public static final float DEFAULT_WIDTH = 12_192_000f;
    public static final float DEFAULT_HEIGHT = 6_858_000f;
    /**
     * Per-entry decompressed byte caps: 8 MiB for any .xml or .rels entry and 128 MiB for a
     * ppt/media/ entry. validateArchiveBudget applies both by counting the bytes actually read
     * rather than the sizes recorded in the ZIP entries.
     */
    private static final long MAX_XML_ENTRY_BYTES = 8L * 1024L * 1024L;
    private static final long MAX_MEDIA_ENTRY_BYTES = 128L * 1024L * 1024L;
    /**
     * Cap on the combined decompressed bytes of all XML-like and media entries; extractMedia
     * counts it again, from zero, over media entries alone.
     */
    private static final long MAX_RELEVANT_UNCOMPRESSED_BYTES = 384L * 1024L * 1024L;
    /**
     * Counted over every ZIP entry, directories included, because the count is raised before
     * directories are skipped.
     */
    private static final int MAX_OOXML_ENTRIES = 4096;
    /**
     * Checked once the slide list from ppt/presentation.xml is known, before any slide part is
     * opened.
     */
    private static final int MAX_SLIDES = 512;
    /**
     * Per-part element limit enforced in readXml; the whole package is also held to
     * MAX_GLOBAL_XML_NODES through ParseBudget, so five parts at the per-part maximum already
     * reach the global limit.
     */
    private static final int MAX_XML_NODES = 50_000;
    private static final int MAX_GLOBAL_XML_NODES = 250_000;
    /**
     * Running totals kept by ParseBudget: shapes and animation entries are added after each slide,
     * relationships per Relationship element read.
     */
    private static final int MAX_TOTAL_SHAPES = 50_000;
    private static final int MAX_TOTAL_RELATIONSHIPS = 50_000;
    private static final int MAX_TOTAL_ANIMATIONS = 50_000;
    /**
     * Bounds the number of simultaneously open elements in readXml, and with it the recursion
     * depth of the tree walkers such as firstDescendant and findMainSeq, since no parsed tree can
     * be deeper.
     */
    private static final int MAX_XML_DEPTH = 128;
    /**
     * Per-part cap on character data, counted over the TEXT, CDSECT and ENTITY_REF events of one
     * readXml call.
     */
    private static final int MAX_XML_TEXT_CHARS = 16 * 1024 * 1024;
    /** Cumulative across every XML part of the package. */
    private static final int MAX_GLOBAL_XML_TEXT_CHARS = 24 * 1024 * 1024;
    /**
     * Checked on each start tag before its attributes are copied into the XmlElement.
     */
    private static final int MAX_XML_ATTRIBUTES_PER_NODE = 128;
    /**
     * 12,700 EMU is one point; used as the outline width when a shape's style lnRef supplies a
     * colour but no positive width was authored.
     */
    private static final float DEFAULT_STYLE_LINE_WIDTH_EMU = 12_700f;
    /**
     * Relationship Type URIs, compared case-insensitively with Relationship.type when picking
     * slide, theme, master and layout targets.
     */
    private static final String SLIDE_RELATIONSHIP =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide";
    private static final String THEME_RELATIONSHIP =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme";
    private static final String SLIDE_MASTER_RELATIONSHIP =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideMaster";
    private static final String SLIDE_LAYOUT_RELATIONSHIP =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideLayout";
    /**
     * Namespace URI of r:id, r:embed and r:link attributes, used by relationshipAttribute for the
     * namespaced lookup.
     */
    private static final String RELATIONSHIP_NS =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    /** Placeholder-role colours a master's clrMap may map onto theme slots. */
    private static final String[] CLR_MAP_PLACEHOLDERS = {
            "bg1", "tx1", "bg2", "tx2",
            "accent1", "accent2", "accent3", "accent4", "accent5", "accent6",
            "hlink", "folHlink"
    };

    /**
     * Slide size in EMU from sldSz, or the defaults above.
     */
    public final float width;
    public final float height;
    /**
     * Presentation order from sldIdLst; the list is read-only, but each Slide and Shape in it
     * stays mutable.
     */
    public final List<Slide> slides;
    /**
     * Keyed by full ZIP entry name, such as ppt/media/image1.png, mapped to the extracted cache
     * file.
     */
    private final Map<String, File> extractedMedia;

    /**
     * Wraps the collections in unmodifiable views; load hands over freshly built collections and
     * keeps no other reference to them.
     */
    private PptxPresentation(float width, float height, List<Slide> slides,
                             Map<String, File> media) {
        this.width = width;
        this.height = height;
        this.slides = Collections.unmodifiableList(slides);
        this.extractedMedia = Collections.unmodifiableMap(media);
    }

    /**
     * Returns null for names outside ppt/media/ or not in the archive. Shape image and media
     * entries come from normalisePackagePath and so have no leading slash, matching entry names
     * stored without one.
     */
    public File mediaFile(String entryName) {
        return extractedMedia.get(entryName);
    }

    /**
     * Prefers the embedded media target when it is non-blank, otherwise the videoFile link target;
     * either may be null. Because parsePicture copies the embed target into mediaEntry when no
     * link exists, both fields can hold the same path.
     */
    public static String effectiveMediaEntry(Shape shape) {
        if (shape == null) return null;
        return shape.mediaEmbedEntry != null && !shape.mediaEmbedEntry.trim().isEmpty()
                ? shape.mediaEmbedEntry : shape.mediaEntry;
    }

    /**
     * Order matters: the archive budget check precedes all parsing, the theme precedes
     * presentationOrder because defaultTextStyle colours resolve through it, and media extraction
     * runs only after every slide has parsed. Missing presentation.xml, no slides, exceeded limits
     * or malformed XML in a slide throw; failures inside theme, master, layout and
     * inherited-background reading are caught there and give empty defaults instead, even when a
     * budget limit caused them.
     */
    public static PptxPresentation load(File pptx, File mediaCacheDir)
            throws IOException, XmlPullParserException {
        if (!pptx.isFile()) throw new IOException("PPTX file is missing: " + pptx);
        // An existing cache directory is reused; files from earlier loads are not removed here,
        // and files with the same name are overwritten by extractMedia.
        if (!mediaCacheDir.exists() && !mediaCacheDir.mkdirs()) {
            throw new IOException("Could not create PPTX media cache: " + mediaCacheDir);
        }
        // The archive stays open for the whole parse and closes on return or on any exception.
        try (ZipFile zip = new ZipFile(pptx)) {
            validateArchiveBudget(zip);
            // One budget instance is shared by every readXml and relationships call of this load,
            // so its counters are package-wide.
            ParseBudget budget = new ParseBudget();
            // Resolved against ppt/, so a target slides/slide1.xml becomes ppt/slides/slide1.xml.
            Map<String, Relationship> presentationRels =
                    relationships(zip, "ppt/_rels/presentation.xml.rels", "ppt/", budget);
            ThemeInfo theme = loadTheme(zip, presentationRels, budget);
            PresentationOrder order = presentationOrder(zip, presentationRels, budget, theme);
            if (order.slideParts.size() > MAX_SLIDES) {
                throw new IOException("PPTX exceeds slide limit");
            }
            // Only the first slideMaster relationship, in HashMap iteration order, is loaded, and
            // its styles and placeholder boxes serve every slide.
            MasterParts masterParts = loadMasterParts(zip, presentationRels, budget, theme);
            // Layout parts and inherited backgrounds are cached per layout part, so a
            // layout shared by many slides is parsed only once.
            Map<String, LayoutParts> layoutParts = new HashMap<>();
            Map<String, Background> backgrounds = new HashMap<>();
            List<Slide> parsed = new ArrayList<>();
            // Zero-based presentation index per slide part; if a part is listed twice in sldIdLst,
            // the later index is kept and that slide is parsed twice.
            Map<String, Integer> slideIndexByPart = new HashMap<>();
            for (int index = 0; index < order.slideParts.size(); index++) {
                String part = order.slideParts.get(index);
                slideIndexByPart.put(part, index);
                Slide slide = parseSlide(zip, part, budget, theme,
                        order.defaultTextStyle, masterParts, layoutParts,
                        backgrounds);
                // Totals are added after the slide is fully built, so the shapes and animations of
                // one slide are counted in a single step.
                budget.acceptSlide(slide);
                parsed.add(slide);
            }
            // Needs the complete slideIndexByPart map built by the loop above, so it cannot run
            // inside that loop.
            for (Slide slide : parsed) resolveSlideTargets(slide, slideIndexByPart);
            return new PptxPresentation(order.width, order.height, parsed,
                    extractMedia(zip, mediaCacheDir));
        }
    }

    /**
     * Reads ppt/presentation.xml for sldSz, defaultTextStyle and the sldId list. Slide parts
     * follow sldId document order; an id whose relationship is missing or external is skipped, and
     * an empty result throws. The presentation relationships must already be resolved, since sldId
     * refers to them by r:id.
     */
    private static PresentationOrder presentationOrder(
            ZipFile zip, Map<String, Relationship> relationships, ParseBudget budget,
            ThemeInfo theme)
            throws IOException, XmlPullParserException {
        List<String> result = new ArrayList<>();
        float width = DEFAULT_WIDTH;
        float height = DEFAULT_HEIGHT;
        Level[] defaultTextStyle;
        try (InputStream input = entry(zip, "ppt/presentation.xml")) {
            XmlElement root = readXml(input, budget);
            XmlElement size = firstDescendant(root, "sldSz");
            if (size != null) {
                width = floatAttribute(size, "cx", DEFAULT_WIDTH);
                height = floatAttribute(size, "cy", DEFAULT_HEIGHT);
            }
            // Null when defaultTextStyle is absent or defines no level; its scheme colours resolve
            // through the already loaded theme.
            defaultTextStyle = parseLevelList(firstDescendant(root, "defaultTextStyle"),
                    theme);
            for (XmlElement id : descendants(root, "sldId")) {
                Relationship relationship = relationships.get(
                        relationshipAttribute(id, "id"));
                if (relationship != null && relationship.internalTarget != null) {
                    result.add(relationship.internalTarget);
                }
            }
        }
        if (result.isEmpty()) {
            throw new IOException("PPTX has no slides in ppt/presentation.xml");
        }
        return new PresentationOrder(width, height, result, defaultTextStyle);
    }

    /**
     * Builds one slide from its relationships, XML tree, inherited background, style context and
     * shapes, then its transition and animations. The relationships part sits beside the slide, so
     * ppt/slides/slide3.xml reads ppt/slides/_rels/slide3.xml.rels with ppt/slides/ as the base
     * for relative targets. A missing relationships part yields an empty map rather than an error.
     */
    private static Slide parseSlide(ZipFile zip, String part, ParseBudget budget,
                                    ThemeInfo theme, Level[] defaultTextStyle,
                                    MasterParts masterParts,
                                    Map<String, LayoutParts> layoutParts,
                                    Map<String, Background> backgrounds)
            throws IOException, XmlPullParserException {
        // Scheme colours resolve through the theme palette, which already has the master's clrMap
        // aliases folded in.
        Map<String, String> colorMap = theme.colors;
        String directory = part.substring(0, part.lastIndexOf('/') + 1);
        String name = part.substring(part.lastIndexOf('/') + 1);
        Map<String, Relationship> relationships =
                relationships(zip, directory + "_rels/" + name + ".rels", directory, budget);
        XmlElement root;
        try (InputStream input = entry(zip, part)) {
            root = readXml(input, budget);
        }
        Slide slide = new Slide(part);
        Background background = resolveBackground(zip, root, relationships,
                colorMap, budget, backgrounds);
        slide.backgroundFillColor = background.fillColor;
        slide.backgroundImageEntry = background.imageEntry;
        SlideStyleContext styles = resolveStyleContext(zip, relationships, masterParts,
                defaultTextStyle, theme, layoutParts, budget);
        // Only the first spTree is walked; shapes in it receive z indexes from 0 upward in
        // document order, including shapes nested in groups.
        XmlElement tree = firstDescendant(root, "spTree");
        if (tree != null) {
            // Held in a one-element array so recursive group calls advance one shared counter; a
            // shape later dropped by addShape still used up its number.
            int[] nextZIndex = new int[]{0};
            parseDrawingChildren(tree, AffineTransform.IDENTITY, Action.NONE, relationships,
                    colorMap, slide.shapes, nextZIndex, styles);
        }
        // The transition and both timelines are parsed after the shapes exist, and the two resolve
        // steps need both the shapes and the parsed triggers, so this order must be kept.
        parseSlideTransition(root, slide);
        parseTimeline(root, slide);
        parseEntranceTimeline(root, slide);
        resolveTimelineTargets(slide);
        resolveEntranceTargets(slide);
        return slide;
    }

    /**
     * Finds the slide's first slideLayout relationship and parses that layout once per part into
     * placeholder boxes, text styles and body properties. Any failure while reading the layout
     * gives LayoutParts.EMPTY for this slide while the master still applies; a failed layout is
     * not cached, so each slide using it tries again and charges the budget again.
     */
    private static SlideStyleContext resolveStyleContext(
            ZipFile zip, Map<String, Relationship> relationships,
            MasterParts masterParts, Level[] defaultTextStyle, ThemeInfo theme,
            Map<String, LayoutParts> layoutParts, ParseBudget budget) {
        LayoutParts layout = LayoutParts.EMPTY;
        try {
            String layoutPart = firstRelationshipTarget(relationships,
                    SLIDE_LAYOUT_RELATIONSHIP);
            if (layoutPart != null) {
                // Parse each distinct layout once: many slides share one layout,
                // and a layout document can be large.
                layout = layoutParts.get(layoutPart);
                if (layout == null) {
                    XmlElement layoutRoot;
                    try (InputStream input = entry(zip, layoutPart)) {
                        layoutRoot = readXml(input, budget);
                    }
                    layout = new LayoutParts(placeholderBoxes(layoutRoot),
                            placeholderTextStyles(layoutRoot, theme),
                            placeholderBodyProperties(layoutRoot));
                    layoutParts.put(layoutPart, layout);
                }
            }
        } catch (Exception ignored) {
            // A malformed layout must not erase a valid master style.
            layout = LayoutParts.EMPTY;
        }
        return new SlideStyleContext(layout, masterParts, defaultTextStyle, theme);
    }

    /**
     * Reads the first slideMaster named by the presentation relationships: placeholder boxes,
     * placeholder text and body properties, and txStyles levels under the role keys title, body
     * and other. The master part is also parsed by loadTheme, so its nodes count at least twice
     * against the global budget. Any exception gives MasterParts.EMPTY.
     */
    private static MasterParts loadMasterParts(
            ZipFile zip, Map<String, Relationship> relationships, ParseBudget budget,
            ThemeInfo theme) {
        try {
            String masterPart = firstRelationshipTarget(relationships,
                    SLIDE_MASTER_RELATIONSHIP);
            if (masterPart == null) return MasterParts.EMPTY;
            XmlElement root;
            try (InputStream input = entry(zip, masterPart)) {
                root = readXml(input, budget);
            }
            Map<String, Level[]> textStyles = new HashMap<>();
            XmlElement txStyles = firstDescendant(root, "txStyles");
            if (txStyles != null) {
                putLevels(textStyles, "title",
                        parseLevelList(firstChild(txStyles, "titleStyle"), theme));
                putLevels(textStyles, "body",
                        parseLevelList(firstChild(txStyles, "bodyStyle"), theme));
                putLevels(textStyles, "other",
                        parseLevelList(firstChild(txStyles, "otherStyle"), theme));
            }
            return new MasterParts(placeholderBoxes(root),
                    placeholderTextStyles(root, theme),
                    placeholderBodyProperties(root), textStyles);
        } catch (Exception ignored) {
            return MasterParts.EMPTY;
        }
    }

    /**
     * Skipping null keeps roles with no defined levels out of the map, so lookups fall through
     * instead of finding an empty entry.
     */
    private static void putLevels(Map<String, Level[]> styles, String role,
                                  Level[] levels) {
        if (levels != null) styles.put(role, levels);
    }

    /**
     * Maps each placeholder's lstStyle levels under two keys, type with idx and type alone.
     * Defaults are type obj and idx 0, so a bare ph is stored under key(obj, 0) and key(obj,
     * null). putIfAbsent keeps the first placeholder in document order for each key; a lstStyle
     * that defines no level adds nothing.
     */
    private static Map<String, Level[]> placeholderTextStyles(
            XmlElement root, ThemeInfo theme) {
        Map<String, Level[]> styles = new HashMap<>();
        for (XmlElement shape : placeholderShapes(root)) {
            XmlElement placeholder = placeholderElement(shape);
            XmlElement body = firstChild(shape, "txBody");
            Level[] levels = parseLevelList(firstChild(body, "lstStyle"), theme);
            if (levels == null) continue;
            String type = attribute(placeholder, "type", "obj");
            styles.putIfAbsent(PptxTextStyles.key(
                    type, attribute(placeholder, "idx", "0")), levels);
            styles.putIfAbsent(PptxTextStyles.key(type, null), levels);
        }
        return styles;
    }

    /** Layout/master text-body properties (vertical anchor, insets). */
    private static Map<String, BodyProperties> placeholderBodyProperties(XmlElement root) {
        // Same keying as placeholderTextStyles. Any bodyPr element yields an entry, even one with
        // no attributes, so an empty bodyPr still claims its keys and blocks later placeholders of
        // the same type.
        Map<String, BodyProperties> result = new HashMap<>();
        for (XmlElement shape : placeholderShapes(root)) {
            XmlElement placeholder = placeholderElement(shape);
            XmlElement body = firstChild(shape, "txBody");
            BodyProperties properties = parseBodyProperties(firstChild(body, "bodyPr"));
            if (properties == null) continue;
            String type = attribute(placeholder, "type", "obj");
            result.putIfAbsent(PptxTextStyles.key(type, attribute(placeholder, "idx", "0")),
                    properties);
            result.putIfAbsent(PptxTextStyles.key(type, null), properties);
        }
        return result;
    }

    /**
     * Only direct sp children of the first spTree count; placeholders nested in groups are not
     * found, and pictures or graphic frames are never included.
     */
    private static List<XmlElement> placeholderShapes(XmlElement root) {
        List<XmlElement> shapes = new ArrayList<>();
        XmlElement tree = firstDescendant(root, "spTree");
        if (tree == null) return shapes;
        for (XmlElement shape : childrenNamed(tree, "sp")) {
            if (placeholderElement(shape) != null) shapes.add(shape);
        }
        return shapes;
    }

    /**
     * Each step tolerates a null parent, so a shape without nvSpPr or nvPr simply returns null.
     */
    private static XmlElement placeholderElement(XmlElement shape) {
        XmlElement nonVisual = firstChild(shape, "nvSpPr");
        XmlElement props = firstChild(nonVisual, "nvPr");
        return firstChild(props, "ph");
    }

    /**
     * Collects placeholder positions in EMU from each direct sp with a ph and a positive-size
     * xfrm, keyed by placeholderKey with and without idx, the first one winning. A missing off
     * places the box at 0,0; a missing or zero ext skips the shape. These keys match
     * PlaceholderResolver, not PptxTextStyles.key.
     */
    private static Map<String, PlaceholderBox> placeholderBoxes(XmlElement root) {
        Map<String, PlaceholderBox> result = new HashMap<>();
        XmlElement tree = firstDescendant(root, "spTree");
        if (tree == null) return result;
        for (XmlElement shape : childrenNamed(tree, "sp")) {
            XmlElement nonVisual = firstChild(shape, "nvSpPr");
            XmlElement props = firstChild(nonVisual, "nvPr");
            XmlElement placeholder = firstChild(props, "ph");
            if (placeholder == null) continue;
            XmlElement shapeProperties = firstChild(shape, "spPr");
            XmlElement transform = firstChild(shapeProperties, "xfrm");
            XmlElement offset = firstChild(transform, "off");
            XmlElement extent = firstChild(transform, "ext");
            float width = floatAttribute(extent, "cx", 0f);
            float height = floatAttribute(extent, "cy", 0f);
            if (width <= 0f || height <= 0f) continue;
            PlaceholderBox box = new PlaceholderBox(
                    floatAttribute(offset, "x", 0f), floatAttribute(offset, "y", 0f),
                    width, height);
            String type = attribute(placeholder, "type", "obj");
            result.putIfAbsent(placeholderKey(type, attribute(placeholder, "idx", "0")), box);
            result.putIfAbsent(placeholderKey(type, null), box);
        }
        return result;
    }

    /**
     * Example: title with a null index gives title#, body with 1 gives body#1, and a null type
     * becomes obj.
     */
    private static String placeholderKey(String type, String index) {
        return (type == null ? "obj" : type) + "#" + (index == null ? "" : index);
    }

    /**
     * Walks one shape-tree level, dispatching on local element names because namespace processing
     * strips prefixes. Elements with any other name, and everything beneath them, are skipped.
     * Each kept shape receives the composed transform of all enclosing groups and, when it has no
     * click action, the nearest enclosing group's action.
     */
    private static void parseDrawingChildren(
            XmlElement parent, AffineTransform transform, Action inheritedAction,
            Map<String, Relationship> relationships, Map<String, String> colorMap,
            List<Shape> output, int[] nextZIndex, SlideStyleContext styles) {
        for (XmlElement child : parent.children) {
            switch (child.name) {
                case "sp": {
                    Shape shape = parseShape(child, transform, relationships, colorMap,
                            ShapeKind.SHAPE, nextZIndex[0]++, styles);
                    inheritAction(shape, inheritedAction);
                    addShape(shape, output);
                    break;
                }
                case "cxnSp": {
                    Shape shape = parseShape(child, transform, relationships, colorMap,
                            ShapeKind.CONNECTOR, nextZIndex[0]++, styles);
                    inheritAction(shape, inheritedAction);
                    addShape(shape, output);
                    break;
                }
                case "pic": {
                    Shape shape = parsePicture(child, transform, relationships, nextZIndex[0]++,
                            styles);
                    inheritAction(shape, inheritedAction);
                    addShape(shape, output);
                    break;
                }
                case "graphicFrame": {
                    Shape shape = parseGraphicFrame(child, transform, relationships, nextZIndex[0]++);
                    inheritAction(shape, inheritedAction);
                    addShape(shape, output);
                    break;
                }
                // A group is not itself output and takes no z index. Its transform maps child
                // coordinates into the parent's, and its own click action, when present, replaces
                // the inherited one for all descendants.
                case "grpSp": {
                    XmlElement groupProperties = firstChild(child, "grpSpPr");
                    AffineTransform groupTransform = parseGroupTransform(
                            groupProperties == null ? null : firstChild(groupProperties, "xfrm"));
                    XmlElement nonVisual = firstChild(child, "nvGrpSpPr");
                    XmlElement nonVisualProps = nonVisual == null ? null
                            : firstChild(nonVisual, "cNvPr");
                    XmlElement click = nonVisualProps == null ? null
                            : firstChild(nonVisualProps, "hlinkClick");
                    Action groupAction = parseClickAction(click, relationships);
                    parseDrawingChildren(child, transform.compose(groupTransform),
                            groupAction.type == ActionType.NONE ? inheritedAction : groupAction,
                            relationships, colorMap, output, nextZIndex, styles);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private static void addShape(Shape shape, List<Shape> output) {
        // Shapes with no extent on either axis are never added. A straight line has extent on one
        // axis only, and is kept.
        if (shape != null && (shape.bounds.width() > 0f || shape.bounds.height() > 0f)) {
            output.add(shape);
        }
    }

    /**
     * Only fills in a missing action, so a shape's own hyperlink always wins over its group's. The
     * same Action instance is shared by every shape that inherits it.
     */
    private static void inheritAction(Shape shape, Action inherited) {
        if (shape != null && shape.action.type == ActionType.NONE
                && inherited != null && inherited.type != ActionType.NONE) {
            shape.action = inherited;
        }
    }

    /**
     * Builds a shape or connector. Fill is the direct srgb solidFill of spPr, else the style's
     * fillRef scheme colour; outline comes from spPr ln, with lnRef filling a missing colour and a
     * missing width. Without spPr the geometry stays rect and the bounds stay empty, so addShape
     * drops the shape.
     */
    private static Shape parseShape(
            XmlElement element, AffineTransform parentTransform,
            Map<String, Relationship> relationships, Map<String, String> colorMap,
            ShapeKind kind, int zIndex, SlideStyleContext styles) {
        Shape shape = new Shape();
        shape.kind = kind;
        shape.zIndex = zIndex;
        XmlElement nonVisual = firstChild(element, "nvSpPr");
        // Connectors keep their non-visual properties under nvCxnSpPr instead of nvSpPr.
        if (nonVisual == null) nonVisual = firstChild(element, "nvCxnSpPr");
        populateNonVisual(shape, nonVisual, relationships);
        XmlElement style = firstChild(element, "style");
        XmlElement properties = firstChild(element, "spPr");
        if (properties != null) {
            XmlElement transform = firstChild(properties, "xfrm");
            // A placeholder with spPr but no xfrm takes its box from the layout or master.
            populateGeometry(shape, transform, parentTransform,
                    placeholderFallback(nonVisual, styles.placeholders, transform));
            XmlElement preset = firstChild(properties, "prstGeom");
            // Without prstGeom a connector gets line and anything else rect; only prstGeom names
            // the geometry.
            if (preset == null) shape.geometry = kind == ShapeKind.CONNECTOR ? "line" : "rect";
            else shape.geometry = attribute(preset, "prst", "rect");
            shape.fillColor = parseDirectSolidFill(properties);
            if (shape.fillColor == null) {
                shape.fillColor = parseStyleRefColor(style, "fillRef", colorMap);
            }
            // 255 unless the colour is in #AARRGGBB form; for example #80FF0000 gives 128.
            shape.fillAlpha = alphaOf(shape.fillColor);
            parseLine(shape, firstChild(properties, "ln"));
            // Example: ln with no w and no srgb fill leaves width 0 and colour null, so a lnRef
            // with idx other than 0 and a scheme colour supplies that colour and a width of 12,700
            // EMU. An authored colour or positive width is never replaced.
            if (shape.lineColor == null || shape.lineWidth <= 0f) {
                String lineRefColor = parseStyleRefColor(style, "lnRef", colorMap);
                if (lineRefColor != null) {
                    if (shape.lineColor == null) shape.lineColor = lineRefColor;
                    if (shape.lineWidth <= 0f) {
                        shape.lineWidth = DEFAULT_STYLE_LINE_WIDTH_EMU;
                    }
                }
            }
        }
        // Default text colour from the style's fontRef scheme colour; null without a style element
        // or when idx is 0.
        shape.glyphColor = parseStyleRefColor(style, "fontRef", colorMap);
        XmlElement body = firstChild(element, "txBody");
        // Must run before parseTextBody, which looks up inherited text and body styles by
        // placeholder type and index.
        capturePlaceholderIdentity(shape, nonVisual);
        shape.textBody = parseTextBody(body, relationships, styles,
                shape.placeholderType, shape.placeholderIndex);
        // Paragraphs are joined by newlines, and br runs contribute their own.
        shape.text = shape.textBody.plainText();
        return shape;
    }

    /**
     * Builds a picture: geometry as for shapes, image from the blipFill blip's r:embed, crop from
     * srcRect and media targets from nvPr. No fill colour or style refs are read, and the text
     * body is always empty.
     */
    private static Shape parsePicture(
            XmlElement element, AffineTransform parentTransform,
            Map<String, Relationship> relationships, int zIndex,
            SlideStyleContext styles) {
        Shape shape = new Shape();
        shape.kind = ShapeKind.PICTURE;
        shape.zIndex = zIndex;
        XmlElement nonVisual = firstChild(element, "nvPicPr");
        populateNonVisual(shape, nonVisual, relationships);
        capturePlaceholderIdentity(shape, nonVisual);
        XmlElement properties = firstChild(element, "spPr");
        if (properties != null) {
            XmlElement transform = firstChild(properties, "xfrm");
            populateGeometry(shape, transform, parentTransform,
                    placeholderFallback(nonVisual, styles.placeholders, transform));
            XmlElement preset = firstChild(properties, "prstGeom");
            shape.geometry = preset == null
                    ? "rect" : attribute(preset, "prst", "rect");
            parseLine(shape, firstChild(properties, "ln"));
        }
        XmlElement fill = firstChild(element, "blipFill");
        XmlElement blip = fill == null ? null : firstChild(fill, "blip");
        shape.imageEntry = imageRelationship(blip, relationships);
        if (fill != null) {
            XmlElement crop = firstChild(fill, "srcRect");
            // Crop values are stored as the raw srcRect numbers; percentageAttribute does not
            // scale them, so l="25000" stays 25000.
            if (crop != null) {
                shape.cropLeft = percentageAttribute(crop, "l", 0f);
                shape.cropTop = percentageAttribute(crop, "t", 0f);
                shape.cropRight = percentageAttribute(crop, "r", 0f);
                shape.cropBottom = percentageAttribute(crop, "b", 0f);
            }
        }
        // The first nvPr anywhere below nvPicPr. A videoFile r:link becomes mediaEntry; an
        // external link has no internal target and so gives null.
        XmlElement nonVisualProperties = firstDescendant(
                firstChild(element, "nvPicPr"), "nvPr");
        if (nonVisualProperties != null) {
            XmlElement video = firstChild(nonVisualProperties, "videoFile");
            if (video != null) {
                Relationship relationship = relationships.get(relationshipAttribute(video, "link"));
                shape.mediaEntry = relationshipTarget(relationship);
            }
            // Any descendant named media, such as one inside an extension list, supplies the
            // embedded target, which also fills mediaEntry when no videoFile target was found.
            XmlElement embeddedMedia = firstDescendant(nonVisualProperties, "media");
            if (embeddedMedia != null) {
                Relationship relationship = relationships.get(
                        relationshipAttribute(embeddedMedia, "embed"));
                shape.mediaEmbedEntry = relationshipTarget(relationship);
                if (shape.mediaEntry == null) shape.mediaEntry = shape.mediaEmbedEntry;
            }
        }
        shape.textBody = TextBody.EMPTY;
        return shape;
    }

    /**
     * A graphic frame keeps only its non-visual data and its own xfrm, which sits directly under
     * graphicFrame rather than under spPr; its inner graphic is not read. No placeholder fallback
     * applies, so a frame without xfrm gets empty bounds and is dropped.
     */
    private static Shape parseGraphicFrame(
            XmlElement element, AffineTransform parentTransform,
            Map<String, Relationship> relationships, int zIndex) {
        Shape shape = new Shape();
        shape.kind = ShapeKind.GRAPHIC_FRAME;
        shape.zIndex = zIndex;
        populateNonVisual(shape, firstChild(element, "nvGraphicFramePr"), relationships);
        populateGeometry(shape, firstChild(element, "xfrm"), parentTransform, null);
        shape.geometry = "graphicFrame";
        return shape;
    }

    /**
     * Copies cNvPr id, name, descr, hidden and hlinkClick. Without cNvPr the Shape defaults
     * remain, including id -1, which resolveTimelineTargets and resolveEntranceTargets leave out
     * of their id maps.
     */
    private static void populateNonVisual(
            Shape shape, XmlElement nonVisual, Map<String, Relationship> relationships) {
        XmlElement properties = nonVisual == null ? null : firstChild(nonVisual, "cNvPr");
        if (properties == null) return;
        shape.id = intAttribute(properties, "id", -1);
        shape.name = attribute(properties, "name", "Shape");
        shape.description = attribute(properties, "descr", "");
        shape.initiallyHidden = booleanAttribute(properties, "hidden", false);
        shape.action = parseClickAction(firstChild(properties, "hlinkClick"), relationships);
    }

    /**
     * The fallback box is used only when there is no xfrm at all. The final transform maps the
     * unit square onto the shape's box in slide coordinates. Example: off 100,200 and ext 300,400
     * with no rotation give bounds 100,200 to 400,600.
     */
    private static void populateGeometry(
            Shape shape, XmlElement transform, AffineTransform parent,
            PlaceholderBox placeholderFallback) {
        ParsedTransform parsed;
        if (transform == null && placeholderFallback != null) {
            parsed = new ParsedTransform(placeholderFallback.x, placeholderFallback.y,
                    placeholderFallback.width, placeholderFallback.height, 0f, false, false);
        } else {
            parsed = parseTransform(transform);
        }
        shape.rotationDegrees = parsed.rotationDegrees;
        shape.flipH = parsed.flipH;
        shape.flipV = parsed.flipV;
        shape.transform = parent.compose(shapeTransform(parsed));
        // Bounds come from mapping the unit square through the full transform. A shape with zero
        // width or height therefore gets empty bounds; addShape drops it only if both are zero.
        shape.bounds.set(shape.transform.mapRect(new RectF(0f, 0f, 1f, 1f)));
    }

    /** A shape with no transform of its own can still state the role it fills on its
     * slide layout. Drawing its master defaults is wrong whenever the layout changes
     * the content area. */
    private static PlaceholderBox placeholderFallback(
            XmlElement nonVisual, PlaceholderResolver placeholders, XmlElement transform) {
        // Returns null when the shape has its own xfrm or is not a placeholder; otherwise the box
        // comes from PlaceholderResolver, with ph type defaulting to obj and idx to 0.
        if (transform != null || nonVisual == null) return null;
        XmlElement properties = firstChild(nonVisual, "nvPr");
        XmlElement placeholder = firstChild(properties, "ph");
        if (placeholder == null) return null;
        return placeholders.resolve(attribute(placeholder, "type", "obj"),
                attribute(placeholder, "idx", "0"));
    }

    /**
     * A missing xfrm yields a zero-size box at the origin. rot is in 60,000ths of a degree, so
     * rot="5400000" becomes 90 degrees.
     */
    private static ParsedTransform parseTransform(XmlElement transform) {
        if (transform == null) {
            return new ParsedTransform(0f, 0f, 0f, 0f, 0f, false, false);
        }
        XmlElement offset = firstChild(transform, "off");
        XmlElement extent = firstChild(transform, "ext");
        return new ParsedTransform(
                floatAttribute(offset, "x", 0f), floatAttribute(offset, "y", 0f),
                floatAttribute(extent, "cx", 0f), floatAttribute(extent, "cy", 0f),
                floatAttribute(transform, "rot", 0f) / 60_000f,
                booleanAttribute(transform, "flipH", false),
                booleanAttribute(transform, "flipV", false));
    }

    /**
     * Scales the unit square to width and height and moves it to x,y, then applies flipH, flipV
     * and rotation in that order, each about the box centre. Example: a 200 by 100 box at 0,0
     * rotated 90 degrees about 100,50 has bounds 50,-50 to 150,150.
     */
    private static AffineTransform shapeTransform(ParsedTransform parsed) {
        AffineTransform value = AffineTransform.translation(parsed.x, parsed.y)
                .compose(AffineTransform.scale(parsed.width, parsed.height));
        float centerX = parsed.x + parsed.width / 2f;
        float centerY = parsed.y + parsed.height / 2f;
        AffineTransform adjustments = AffineTransform.IDENTITY;
        if (parsed.flipH) {
            adjustments = AffineTransform.flipAt(true, false, centerX, centerY)
                    .compose(adjustments);
        }
        if (parsed.flipV) {
            adjustments = AffineTransform.flipAt(false, true, centerX, centerY)
                    .compose(adjustments);
        }
        if (parsed.rotationDegrees != 0f) {
            adjustments = AffineTransform.rotateAt(parsed.rotationDegrees, centerX, centerY)
                    .compose(adjustments);
        }
        return adjustments.compose(value);
    }

    /**
     * Maps the group's child space (chOff, chExt) onto its box (off, ext), then flips and rotates
     * about the box centre as shapeTransform does. Example: off 1000,1000, ext 2000,1000, chOff
     * 0,0 and chExt 4000,2000 give scale 0.5, so child point 4000,2000 lands at 3000,2000. A
     * missing chExt defaults to ext, and a zero chExt dimension uses scale 1.
     */
    private static AffineTransform parseGroupTransform(XmlElement groupTransform) {
        if (groupTransform == null) return AffineTransform.IDENTITY;
        ParsedTransform parsed = parseTransform(groupTransform);
        XmlElement childOffset = firstChild(groupTransform, "chOff");
        XmlElement childExtent = firstChild(groupTransform, "chExt");
        float childX = floatAttribute(childOffset, "x", 0f);
        float childY = floatAttribute(childOffset, "y", 0f);
        float childWidth = floatAttribute(childExtent, "cx", parsed.width);
        float childHeight = floatAttribute(childExtent, "cy", parsed.height);
        float scaleX = childWidth == 0f ? 1f : parsed.width / childWidth;
        float scaleY = childHeight == 0f ? 1f : parsed.height / childHeight;
        AffineTransform layout = AffineTransform.translation(
                parsed.x - childX * scaleX, parsed.y - childY * scaleY)
                .compose(AffineTransform.scale(scaleX, scaleY));
        float centerX = parsed.x + parsed.width / 2f;
        float centerY = parsed.y + parsed.height / 2f;
        AffineTransform adjustments = AffineTransform.IDENTITY;
        if (parsed.flipH) {
            adjustments = AffineTransform.flipAt(true, false, centerX, centerY)
                    .compose(adjustments);
        }
        if (parsed.flipV) {
            adjustments = AffineTransform.flipAt(false, true, centerX, centerY)
                    .compose(adjustments);
        }
        if (parsed.rotationDegrees != 0f) {
            adjustments = AffineTransform.rotateAt(parsed.rotationDegrees, centerX, centerY)
                    .compose(adjustments);
        }
        return adjustments.compose(layout);
    }

    /**
     * A present ln resets both fields: width to w or 0, colour to a direct srgb fill or null. A
     * scheme colour inside ln is not resolved here, which leaves the colour to the lnRef fallback
     * in parseShape.
     */
    private static void parseLine(Shape shape, XmlElement line) {
        if (line == null) return;
        shape.lineWidth = floatAttribute(line, "w", 0f);
        shape.lineColor = parseDirectSolidFill(line);
    }

    /**
     * Records ph type and idx, defaulting to obj and 0; non-placeholders keep null for both.
     */
    private static void capturePlaceholderIdentity(Shape shape, XmlElement nonVisual) {
        XmlElement properties = firstChild(nonVisual, "nvPr");
        XmlElement placeholder = firstChild(properties, "ph");
        if (placeholder == null) return;
        shape.placeholderType = attribute(placeholder, "type", "obj");
        shape.placeholderIndex = attribute(placeholder, "idx", "0");
    }

    /**
     * Builds the text model for one txBody. Body insets and anchor come from master, layout and
     * the shape's bodyPr, then PptxTextStyles defaults; normAutofit scaling is read once for the
     * whole body. Each paragraph's level style combines the inherited placeholder level, the
     * shape's lstStyle level and its own pPr. A missing txBody gives the shared TextBody.EMPTY.
     */
    private static TextBody parseTextBody(
            XmlElement body, Map<String, Relationship> relationships,
            SlideStyleContext styles, String placeholderType, String placeholderIndex) {
        if (body == null) return TextBody.EMPTY;
        if (styles == null) styles = SlideStyleContext.EMPTY;
        TextBody result = new TextBody();
        XmlElement bodyProperties = firstChild(body, "bodyPr");
        // Insets stay in EMU; only values absent at every level fall back to the defaults below.
        BodyProperties resolvedBody = styles.resolveBodyProperties(
                placeholderType, placeholderIndex, parseBodyProperties(bodyProperties));
        result.marginLeft = orDefault(resolvedBody.insetLeftEmu,
                PptxTextStyles.DEFAULT_INSET_LEFT_EMU);
        result.marginTop = orDefault(resolvedBody.insetTopEmu,
                PptxTextStyles.DEFAULT_INSET_TOP_EMU);
        result.marginRight = orDefault(resolvedBody.insetRightEmu,
                PptxTextStyles.DEFAULT_INSET_RIGHT_EMU);
        result.marginBottom = orDefault(resolvedBody.insetBottomEmu,
                PptxTextStyles.DEFAULT_INSET_BOTTOM_EMU);
        result.verticalAnchor = resolvedBody.anchor != null
                ? resolvedBody.anchor : PptxTextStyles.DEFAULT_ANCHOR;
        XmlElement normalAutofit = bodyProperties == null
                ? null : firstChild(bodyProperties, "normAutofit");
        if (normalAutofit != null) {
            // percentValue reads fontScale="62500" as 62.5 and "62.5%" as 62.5.
            Float scale = percentValue(attribute(normalAutofit, "fontScale", null));
            // A zero authored fontScale would collapse the inherited text sizes; an
            // absent, zero, or negative declaration keeps the default of no scaling.
            if (scale != null && scale > 0f) result.fontScalePercent = scale;
            // lnSpcReduction="20000" becomes 20, later passed to applyParagraphStyle for every
            // paragraph of this body.
            Float reduction = percentValue(
                    attribute(normalAutofit, "lnSpcReduction", null));
            if (reduction != null && reduction > 0f) {
                result.lineSpacingReductionPercent = reduction;
            }
        }
        // The first bodyPr child that PptxAutofit.modeOf maps to a mode other than NONE decides
        // the mode; later ones are ignored.
        result.autofitMode = PptxAutofit.Mode.NONE;
        if (bodyProperties != null) {
            for (XmlElement child : bodyProperties.children) {
                PptxAutofit.Mode autofit = PptxAutofit.modeOf(child.name);
                if (autofit != PptxAutofit.Mode.NONE) {
                    result.autofitMode = autofit;
                    break;
                }
            }
        }
        // Shape-local list levels, null when the lstStyle is absent or no level in it is defined.
        Level[] localLevels = parseLevelList(firstChild(body, "lstStyle"), styles.theme);
        for (XmlElement paragraph : childrenNamed(body, "p")) {
            Paragraph output = new Paragraph();
            XmlElement properties = firstChild(paragraph, "pPr");
            // lvl is zero-based here, so level 0 uses lvl1pPr; a missing or unparseable lvl means
            // 0.
            output.level = intAttribute(properties, "lvl", 0);
            // Layers are combined in this order: the level inherited through the style resolver
            // for this placeholder, the shape's own lstStyle level, then this paragraph's pPr.
            Level placeholderLevel = styles.textStyles.resolve(
                    placeholderType, placeholderIndex, output.level);
            Level levelStyle = Level.merge(Level.merge(
                    placeholderLevel, levelAt(localLevels, output.level)),
                    parseLevelStyle(properties, styles.theme));
            applyParagraphStyle(output, levelStyle, result.lineSpacingReductionPercent);
            // A hlinkClick on the paragraph's defRPr becomes the default action for its runs and
            // line breaks.
            Action paragraphAction = parseClickAction(
                    firstChild(firstChild(properties, "defRPr"), "hlinkClick"), relationships);
            TextStyle paragraphStyle = flattenStyle(levelStyle, result.fontScalePercent,
                    styles.theme, paragraphAction);
            // Only r, fld and br children produce runs. A field contributes its stored t text;
            // several t children are concatenated, and a run with no text adds nothing.
            for (XmlElement child : paragraph.children) {
                if ("r".equals(child.name) || "fld".equals(child.name)) {
                    XmlElement runProperties = firstChild(child, "rPr");
                    // Each run merges its rPr over the paragraph's level style, so attributes the
                    // run leaves unset are inherited.
                    TextStyle runStyle = flattenStyle(Level.merge(levelStyle,
                            parseCharacterStyle(runProperties, styles.theme)),
                            result.fontScalePercent, styles.theme,
                            clickActionOrInherited(runProperties, relationships,
                                    paragraphAction));
                    StringBuilder text = new StringBuilder();
                    for (XmlElement textElement : childrenNamed(child, "t")) {
                        text.append(textElement.directText);
                    }
                    if (text.length() > 0) {
                        output.runs.add(new TextRun(text.toString(), runStyle));
                    }
                } else if ("br".equals(child.name)) {
                    // The break is stored as a run whose text is a single newline, styled like the
                    // paragraph.
                    output.runs.add(new TextRun("\n", paragraphStyle));
                }
            }
            // A paragraph with no runs takes endParaRPr over its level style, so an empty line
            // still carries the authored size, colour and typeface.
            if (output.runs.isEmpty()) {
                paragraphStyle = flattenStyle(Level.merge(levelStyle,
                        parseCharacterStyle(firstChild(paragraph, "endParaRPr"),
                                styles.theme)), result.fontScalePercent,
                        styles.theme, paragraphAction);
            }
            output.defaultStyle = paragraphStyle;
            result.paragraphs.add(output);
        }
        return result;
    }

    /**
     * The run's own hlinkClick wins when it yields any action type other than NONE; otherwise the
     * paragraph's action applies.
     */
    private static Action clickActionOrInherited(
            XmlElement runProperties, Map<String, Relationship> relationships,
            Action paragraphAction) {
        Action runAction = parseClickAction(
                firstChild(runProperties, "hlinkClick"), relationships);
        return runAction.type != ActionType.NONE ? runAction : paragraphAction;
    }

    /**
     * Copies a resolved level onto the paragraph; a null level leaves the Paragraph defaults, such
     * as alignment l and no bullet. A percent line spacing is reduced by the body's lnSpcReduction
     * through PptxTextStyles; a points value is used only when no percent is set. Spacing before
     * and after copy whichever of points or percent the Spacing carries.
     */
    private static void applyParagraphStyle(Paragraph paragraph, Level style,
                                            float lineSpacingReductionPercent) {
        if (style == null) return;
        if (style.alignment != null) paragraph.alignment = style.alignment;
        // hasBullet decides whether bulletChar is set; the bullet flag and bulletFont follow from
        // it, so a paragraph without a bullet never keeps a bullet font.
        paragraph.bulletChar = style.hasBullet() ? style.bullet : null;
        paragraph.bullet = paragraph.bulletChar != null;
        paragraph.bulletFont = paragraph.bulletChar == null ? null : style.bulletFont;
        if (style.lineSpacing != null) {
            if (style.lineSpacing.percent != null) {
                paragraph.lineSpacingPercent = PptxTextStyles.reducedLineSpacingPercent(
                        style.lineSpacing.percent, lineSpacingReductionPercent);
            }
            else paragraph.lineSpacingPoints = style.lineSpacing.points;
        }
        if (style.spaceBefore != null) {
            paragraph.spaceBeforePoints = style.spaceBefore.points;
            paragraph.spaceBeforePercent = style.spaceBefore.percent;
        }
        if (style.spaceAfter != null) {
            paragraph.spaceAfterPoints = style.spaceAfter.points;
            paragraph.spaceAfterPercent = style.spaceAfter.percent;
        }
        paragraph.marginLeftEmu = style.marginLeftEmu;
        paragraph.indentEmu = style.indentEmu;
    }

    /**
     * Turns a merged level into a TextStyle. A size is set only when positive and is scaled by the
     * body's font scale percent; otherwise fontSizePoints stays -1, which TextStyle.merge treats
     * as unset. Bold, italic and underline stay tri-state, and a null action becomes Action.NONE.
     */
    private static TextStyle flattenStyle(Level level, float scalePercent,
                                          ThemeInfo theme, Action action) {
        TextStyle style = new TextStyle();
        if (level != null) {
            if (level.sizePoints != null && level.sizePoints > 0f) {
                style.fontSizePoints = PptxTextStyles.scaledPoints(
                        level.sizePoints, scalePercent);
            }
            style.bold = level.bold;
            style.italic = level.italic;
            style.underline = level.underline;
            // Theme font aliases resolve to the theme's major/minor Latin faces.
            style.typeface = PptxTextStyles.resolveTypeface(
                    level.typeface, theme.majorLatin, theme.minorLatin);
            style.color = level.color;
        }
        style.action = action == null ? Action.NONE : action;
        return style;
    }

    /**
     * Reads lvl1pPr through lvlNpPr, where N is PptxTextStyles.LEVELS, into array slots 0 to N-1.
     * Returns null when the element is missing or no lvlNpPr yields a level, so callers treat an
     * empty list style as absent.
     */
    private static Level[] parseLevelList(XmlElement listStyle, ThemeInfo theme) {
        if (listStyle == null) return null;
        Level[] levels = new Level[PptxTextStyles.LEVELS];
        boolean defined = false;
        for (int index = 0; index < levels.length; index++) {
            XmlElement properties = firstChild(listStyle, "lvl" + (index + 1) + "pPr");
            levels[index] = parseLevelStyle(properties, theme);
            defined |= levels[index] != null;
        }
        return defined ? levels : null;
    }

    /**
     * Clamps the index into range, so an index past the end reads the last slot and a negative one
     * reads slot 0, then falls back to slot 0 when the chosen slot is null. The result can still
     * be null.
     */
    private static Level levelAt(Level[] levels, int requestedIndex) {
        if (levels == null) return null;
        int index = requestedIndex < 0 ? 0 : Math.min(requestedIndex, levels.length - 1);
        Level value = levels[index];
        return value == null ? levels[0] : value;
    }

    /**
     * Reads one list-level pPr: alignment, left margin, indent, spacing and bullet, then merges
     * its defRPr character properties. buNone stores the BULLET_NONE sentinel; buChar stores its
     * char, or U+2022 when blank; buAutoNum also stores U+2022, so auto-numbered levels carry a
     * plain bullet character.
     */
    private static Level parseLevelStyle(XmlElement properties, ThemeInfo theme) {
        if (properties == null) return null;
        Level style = new Level();
        style.alignment = blankToNull(attribute(properties, "algn", null));
        style.marginLeftEmu = floatValue(attribute(properties, "marL", null));
        style.indentEmu = floatValue(attribute(properties, "indent", null));
        style.lineSpacing = parseSpacing(firstChild(properties, "lnSpc"));
        style.spaceBefore = parseSpacing(firstChild(properties, "spcBef"));
        style.spaceAfter = parseSpacing(firstChild(properties, "spcAft"));
        XmlElement none = firstChild(properties, "buNone");
        if (none != null) {
            style.bullet = PptxTextStyles.BULLET_NONE;
        } else {
            XmlElement marker = firstChild(properties, "buChar");
            if (marker != null) {
                style.bullet = blankToNull(attribute(marker, "char", null));
                if (style.bullet == null) style.bullet = "\u2022";
            } else if (firstChild(properties, "buAutoNum") != null) {
                style.bullet = "\u2022";
            }
        }
        XmlElement bulletFont = firstChild(properties, "buFont");
        if (bulletFont != null) {
            style.bulletFont = blankToNull(attribute(bulletFont, "typeface", null));
        }
        // A run property under the same OOXML list-style level may be more specific
        // than the paragraph properties of that level.
        return Level.merge(style,
                parseCharacterStyle(firstChild(properties, "defRPr"), theme));
    }

    /**
     * Reads an rPr-like element. sz is in hundredths of a point, so sz="2400" gives 24, and zero
     * or negative sizes are ignored. Any u value other than none turns underline on, and the
     * colour is a direct srgb fill or a scheme colour through the theme.
     */
    private static Level parseCharacterStyle(XmlElement properties, ThemeInfo theme) {
        if (properties == null) return null;
        Level style = new Level();
        Float size = floatValue(attribute(properties, "sz", null));
        if (size != null && size > 0f) style.sizePoints = size / 100f;
        style.bold = booleanValue(attribute(properties, "b", null));
        style.italic = booleanValue(attribute(properties, "i", null));
        String underline = attribute(properties, "u", null);
        if (underline != null) {
            style.underline = !"none".equalsIgnoreCase(underline.trim());
        }
        XmlElement latin = firstChild(properties, "latin");
        if (latin != null) style.typeface = blankToNull(attribute(latin, "typeface", null));
        style.color = solidFillColor(properties, theme.colors);
        return style;
    }

    /**
     * A direct srgbClr wins; otherwise a schemeClr under solidFill resolves through colorMap.
     * Other colour forms give null.
     */
    private static String solidFillColor(XmlElement parent, Map<String, String> colorMap) {
        String direct = parseDirectSolidFill(parent);
        if (direct != null) return direct;
        XmlElement solidFill = firstChild(parent, "solidFill");
        XmlElement scheme = firstChild(solidFill, "schemeClr");
        return scheme == null ? null : resolveSchemeColor(scheme, colorMap);
    }

    /**
     * Percent spacing wins when both children exist. spcPct val="150000" gives 150 percent and
     * spcPts val="1200" gives 12 points; an unparseable percent falls through to the points child.
     */
    private static Spacing parseSpacing(XmlElement spacing) {
        if (spacing == null) return null;
        XmlElement percent = firstChild(spacing, "spcPct");
        if (percent != null) {
            Float value = percentValue(attribute(percent, "val", null));
            if (value != null) return Spacing.ofPercent(value);
        }
        XmlElement points = firstChild(spacing, "spcPts");
        if (points != null) {
            Float value = floatValue(attribute(points, "val", null));
            if (value != null) return Spacing.ofPoints(value / 100f);
        }
        return null;
    }

    /**
     * Any bodyPr yields a non-null result; each unset or unparseable attribute stays null so the
     * cascade can fill it. Insets are in EMU.
     */
    private static BodyProperties parseBodyProperties(XmlElement bodyProperties) {
        if (bodyProperties == null) return null;
        BodyProperties style = new BodyProperties();
        style.anchor = blankToNull(attribute(bodyProperties, "anchor", null));
        style.insetLeftEmu = floatValue(attribute(bodyProperties, "lIns", null));
        style.insetTopEmu = floatValue(attribute(bodyProperties, "tIns", null));
        style.insetRightEmu = floatValue(attribute(bodyProperties, "rIns", null));
        style.insetBottomEmu = floatValue(attribute(bodyProperties, "bIns", null));
        return style;
    }

    /**
     * A value ending in % is read as a percent; otherwise it is in thousandths of a percent. Blank
     * or unparseable input gives null.
     */
    private static Float percentValue(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return null;
        try {
            return trimmed.endsWith("%")
                    ? Float.parseFloat(trimmed.substring(0, trimmed.length() - 1).trim())
                    : Float.parseFloat(trimmed) / 1_000f;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Trims before parsing and returns null instead of throwing.
     */
    private static Float floatValue(String value) {
        if (value == null) return null;
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Tri-state: missing or blank gives null, 1, true or on give true in any case, and any other
     * text, such as 0 or false, gives false.
     */
    private static Boolean booleanValue(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return null;
        return "1".equals(trimmed) || "true".equalsIgnoreCase(trimmed)
                || "on".equalsIgnoreCase(trimmed);
    }

    private static String blankToNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static float orDefault(Float value, float fallback) {
        return value != null ? value : fallback;
    }

    /**
     * Builds an action from a hlinkClick. The action attribute and the r:id relationship both feed
     * actionType; only an external relationship supplies externalUri, and only an internal one
     * supplies targetPart. A missing element gives the shared Action.NONE.
     */
    private static Action parseClickAction(
            XmlElement hyperlink, Map<String, Relationship> relationships) {
        if (hyperlink == null) return Action.NONE;
        String rawAction = attribute(hyperlink, "action", "");
        Relationship relationship = relationships.get(relationshipAttribute(hyperlink, "id"));
        ActionType type = actionType(rawAction, relationship);
        String targetPart = relationshipTarget(relationship);
        String externalUri = relationship != null && relationship.external ? relationship.rawTarget : null;
        return new Action(type, rawAction, targetPart, externalUri);
    }

    /**
     * Order matters because checks are substring matches on the lower-cased action:
     * lastslideviewed must come before lastslide, which it contains. Example: an action containing
     * jump=nextslide gives NEXT_SLIDE. A slide-type relationship gives GOTO_SLIDE even without
     * hlinksldjump, and an external relationship with no recognised action gives EXTERNAL_URL.
     */
    private static ActionType actionType(String rawAction, Relationship relationship) {
        String value = rawAction == null ? "" : rawAction.toLowerCase(Locale.US);
        if (value.contains("lastslideviewed")) return ActionType.LAST_SLIDE_VIEWED;
        if (value.contains("firstslide")) return ActionType.FIRST_SLIDE;
        if (value.contains("lastslide")) return ActionType.LAST_SLIDE;
        if (value.contains("nextslide")) return ActionType.NEXT_SLIDE;
        if (value.contains("previousslide")) return ActionType.PREVIOUS_SLIDE;
        if (value.contains("endshow")) return ActionType.END_SHOW;
        if (value.contains("media")) return ActionType.MEDIA_TOGGLE;
        if (value.contains("hlinksldjump")
                || (relationship != null && SLIDE_RELATIONSHIP.equalsIgnoreCase(relationship.type))) {
            return ActionType.GOTO_SLIDE;
        }
        if (relationship != null && relationship.external) return ActionType.EXTERNAL_URL;
        return ActionType.NONE;
    }

    /**
     * Searches all descendants, so every transition element in the slide is seen. Prefers the
     * first one with a non-blank dur, otherwise the first one, and passes its type name and raw
     * spd, dur, advClick and advTm strings to PptxSlideTransition.resolve. Without any transition
     * the slide keeps ABSENT.
     */
    private static void parseSlideTransition(XmlElement root, Slide slide) {
        List<XmlElement> transitions = descendants(root, "transition");
        if (transitions.isEmpty()) return;
        // Keep a transition with an explicit dur over an earlier duration-free one.
        XmlElement selected = transitions.get(0);
        for (XmlElement transition : transitions) {
            if (!attribute(transition, "dur", "").trim().isEmpty()) {
                selected = transition;
                break;
            }
        }
        slide.transition = PptxSlideTransition.resolve(transitionTypeName(selected),
                attribute(selected, "spd", ""), attribute(selected, "dur", ""),
                attribute(selected, "advClick", ""), attribute(selected, "advTm", ""));
    }

    /**
     * The type is the first child's local name other than sndAc or extLst, for example fade for a
     * fade child; an empty string when nothing else remains.
     */
    private static String transitionTypeName(XmlElement transition) {
        if (transition == null) return "";
        for (XmlElement child : transition.children) {
            String name = child.name;
            if (name != null && !name.isEmpty()
                    && !"sndAc".equals(name) && !"extLst".equals(name)) return name;
        }
        return "";
    }

    /** Collects fade-in entrance effects that start automatically in the main sequence. */
    private static void parseEntranceTimeline(XmlElement root, Slide slide) {
        // Uses the first mainSeq cTn in depth-first order; without one the slide keeps
        // PptxEntranceTimeline.EMPTY.
        XmlElement mainSequence = findMainSeq(root);
        if (mainSequence == null) return;
        PptxEntranceTimeline.Builder builder = PptxEntranceTimeline.builder();
        collectEntranceEffects(mainSequence, 0L, builder, 0);
        slide.entranceTimeline = builder.build();
    }

    /**
     * Depth-first, first match wins; the search does not stop at interactive sequences.
     */
    private static XmlElement findMainSeq(XmlElement element) {
        if ("cTn".equals(element.name)
                && "mainSeq".equalsIgnoreCase(attribute(element, "nodeType", ""))) {
            return element;
        }
        for (XmlElement child : element.children) {
            XmlElement result = findMainSeq(child);
            if (result != null) return result;
        }
        return null;
    }

    /**
     * timelineMs accumulates the automatic start delays of every enclosing cTn. Example: a cTn
     * starting after 500 ms that contains one starting after 250 ms puts its animEffect at 750 ms.
     * A cTn without an automatic start is skipped with all its content. Nesting beyond 64
     * container levels calls degrade(), and once isDegraded() reports true every call returns at
     * once.
     */
    private static void collectEntranceEffects(XmlElement container, long timelineMs,
            PptxEntranceTimeline.Builder builder, int depth) {
        if (builder.isDegraded()) return;
        if (depth > 64) {
            builder.degrade();
            return;
        }
        for (XmlElement child : container.children) {
            if ("cTn".equals(child.name)) {
                Long delay = autoStartDelayMs(child);
                if (delay == null) continue;
                collectEntranceEffects(child, timelineMs + delay, builder, depth + 1);
            } else if ("animEffect".equals(child.name)) {
                addEntranceEffect(child, timelineMs, builder);
            } else {
                // Conditional and parallel grouping elements still remain on the
                // slide timeline; only time nodes without an automatic start are skipped.
                collectEntranceEffects(child, timelineMs, builder, depth + 1);
            }
        }
    }

    /** @return null for a node without an automatic start, otherwise its start offset. */
    private static Long autoStartDelayMs(XmlElement timeline) {
        // No stCondLst means the node starts with its parent. Conditions with an event other than
        // onBegin are skipped; a blank delay counts as 0, indefinite, unparseable and negative
        // delays are skipped, and the smallest remaining delay wins. Example: delays indefinite
        // and 300 give 300; indefinite alone gives null.
        XmlElement conditions = firstChild(timeline, "stCondLst");
        if (conditions == null) return 0L;
        Long selected = null;
        for (XmlElement condition : childrenNamed(conditions, "cond")) {
            String event = attribute(condition, "evt", "").trim();
            if (!event.isEmpty() && !"onBegin".equalsIgnoreCase(event)) continue;
            String delay = attribute(condition, "delay", "").trim();
            if (delay.isEmpty()) {
                selected = selected == null ? 0L : Math.min(selected, 0L);
            } else if (!"indefinite".equalsIgnoreCase(delay)) {
                try {
                    long value = Long.parseLong(delay);
                    if (value >= 0L) selected = selected == null ? value : Math.min(selected, value);
                } catch (NumberFormatException ignored) {
                    // An unparseable delay is ignored.
                }
            }
        }
        return selected;
    }

    private static void addEntranceEffect(XmlElement effect, long timelineMs,
            PptxEntranceTimeline.Builder builder) {
        // Only fade entrances are collected: transition must be in and the filter must contain
        // fade. The target is the first spTgt below the effect, and the duration is the dur of the
        // first cTn below it, 0 when absent.
        if (!"in".equalsIgnoreCase(attribute(effect, "transition", ""))) return;
        if (!attribute(effect, "filter", "").toLowerCase(Locale.US).contains("fade")) return;
        int shape = targetShapeId(effect);
        if (shape < 0) return;
        builder.add(shape, timelineMs,
                durationMs(firstDescendant(effect, "cTn"), 0L));
    }

    /** Marks shapes targeted by a usable entrance timeline. */
    private static void resolveEntranceTargets(Slide slide) {
        PptxEntranceTimeline timeline = slide.entranceTimeline;
        // A degraded or empty timeline marks nothing. Ids come from cNvPr; ids without a matching
        // shape are ignored, and when two shapes share an id the later one in z order gets the
        // mark.
        if (timeline == null || timeline.isDegraded() || timeline.isEmpty()) return;
        Map<Integer, Shape> shapesById = new HashMap<>();
        for (Shape shape : slide.shapes) {
            if (shape.id >= 0) shapesById.put(shape.id, shape);
        }
        for (Integer id : timeline.animatedShapeIds()) {
            Shape shape = shapesById.get(id);
            if (shape != null) shape.entranceAnimated = true;
        }
    }

    /**
     * Each interactiveSeq with an onClick trigger shape becomes one AnimationTrigger. Visibility
     * set elements mark their target as a revealing entrance; animEffect elements set filter,
     * duration and direction. Effects are grouped per target shape in first-seen order, so a
     * target gets one effect per trigger. Sequences without a trigger or without effects add
     * nothing.
     */
    private static void parseTimeline(XmlElement root, Slide slide) {
        for (XmlElement sequence : interactiveSequences(root)) {
            int trigger = clickTriggerId(sequence);
            if (trigger < 0) continue;
            Map<Integer, MutableAnimationEffect> effects = new LinkedHashMap<>();
            for (XmlElement set : descendants(sequence, "set")) {
                int shapeId = targetShapeId(set);
                if (shapeId < 0 || !setsVisible(set)) continue;
                MutableAnimationEffect effect = effectFor(effects, shapeId);
                effect.reveal = true;
                effect.entrance = true;
            }
            for (XmlElement animation : descendants(sequence, "animEffect")) {
                int shapeId = targetShapeId(animation);
                if (shapeId < 0) continue;
                MutableAnimationEffect effect = effectFor(effects, shapeId);
                effect.filter = attribute(animation, "filter", "appear");
                // Without a usable dur the duration already recorded for this target, initially 0,
                // is kept.
                effect.durationMs = durationMs(firstDescendant(animation, "cTn"), effect.durationMs);
                // A later animEffect on the same target overwrites filter, duration and direction,
                // but reveal only accumulates: a visibility set followed by an out effect leaves
                // reveal true and entrance false.
                effect.entrance = "in".equalsIgnoreCase(attribute(animation, "transition", ""));
                effect.reveal |= effect.entrance;
            }
            if (effects.isEmpty()) continue;
            List<AnimationEffect> values = new ArrayList<>();
            for (MutableAnimationEffect effect : effects.values()) values.add(effect.freeze());
            slide.animationTriggers.add(new AnimationTrigger(trigger, values));
        }
        // Media commands are collected from every cmd in the slide, inside or outside interactive
        // sequences, in document order.
        for (XmlElement command : descendants(root, "cmd")) {
            int shapeId = targetShapeId(command);
            String verb = attribute(command, "cmd", "");
            if (shapeId >= 0 && !verb.isEmpty()) {
                slide.mediaCommands.add(new MediaCommand(shapeId, verb));
            }
        }
    }

    private static List<XmlElement> interactiveSequences(XmlElement timingRoot) {
        ArrayList<XmlElement> result = new ArrayList<>();
        collectInteractiveSequences(timingRoot, result);
        return result;
    }

    /**
     * Stops at a matching node without descending, so an interactive sequence nested inside
     * another is not listed separately.
     */
    private static void collectInteractiveSequences(XmlElement element, List<XmlElement> output) {
        if ("cTn".equals(element.name)
                && "interactiveSeq".equalsIgnoreCase(attribute(element, "nodeType", ""))) {
            output.add(element);
            return;
        }
        for (XmlElement child : element.children) {
            collectInteractiveSequences(child, output);
        }
    }

    /**
     * Returns the spid targeted by the first onClick condition, or -1 when there is none or it has
     * no shape target.
     */
    private static int clickTriggerId(XmlElement interactiveSequence) {
        XmlElement condList = firstChild(interactiveSequence, "stCondLst");
        if (condList == null) return -1;
        for (XmlElement condition : childrenNamed(condList, "cond")) {
            if ("onClick".equalsIgnoreCase(attribute(condition, "evt", ""))) {
                return targetShapeId(condition);
            }
        }
        return -1;
    }

    /**
     * True only when some attrName under the set reads style.visibility and the first strVal below
     * it has val visible.
     */
    private static boolean setsVisible(XmlElement set) {
        boolean visibilityAttribute = false;
        for (XmlElement attributeName : descendants(set, "attrName")) {
            visibilityAttribute |= "style.visibility".equalsIgnoreCase(
                    attributeName.directText.toString().trim());
        }
        XmlElement value = firstDescendant(set, "strVal");
        return visibilityAttribute && value != null
                && "visible".equalsIgnoreCase(attribute(value, "val", ""));
    }

    /**
     * Uses the first spTgt anywhere below the node; -1 when absent or when spid is not an integer.
     */
    private static int targetShapeId(XmlElement timingNode) {
        XmlElement target = firstDescendant(timingNode, "spTgt");
        return target == null ? -1 : intAttribute(target, "spid", -1);
    }

    private static MutableAnimationEffect effectFor(
            Map<Integer, MutableAnimationEffect> effects, int shapeId) {
        // Creates and registers the per-target entry on first use; the LinkedHashMap keeps that
        // first-seen order.
        MutableAnimationEffect effect = effects.get(shapeId);
        if (effect == null) {
            effect = new MutableAnimationEffect(shapeId);
            effects.put(shapeId, effect);
        }
        return effect;
    }

    /**
     * dur is in milliseconds. Empty, indefinite or unparseable values keep the fallback, and
     * negative values clamp to 0.
     */
    private static long durationMs(XmlElement timing, long fallback) {
        if (timing == null) return fallback;
        String duration = attribute(timing, "dur", "");
        if ("indefinite".equalsIgnoreCase(duration) || duration.isEmpty()) return fallback;
        try { return Math.max(0L, Long.parseLong(duration)); }
        catch (NumberFormatException ignored) { return fallback; }
    }

    /**
     * Click-triggered entrances that reveal a shape make it start hidden. Each media command
     * records its verb on the target shape and, when the shape has no click action yet, gives it a
     * media action. With several commands on one shape the last verb stays, while only the first
     * supplies the action.
     */
    private static void resolveTimelineTargets(Slide slide) {
        Map<Integer, Shape> shapesById = new HashMap<>();
        for (Shape shape : slide.shapes) {
            if (shape.id >= 0) shapesById.put(shape.id, shape);
        }
        for (AnimationTrigger trigger : slide.animationTriggers) {
            for (AnimationEffect effect : trigger.effects) {
                Shape shape = shapesById.get(effect.targetShapeId);
                if (shape != null && effect.entrance && effect.reveal) {
                    shape.initiallyHidden = true;
                }
            }
        }
        for (MediaCommand command : slide.mediaCommands) {
            Shape shape = shapesById.get(command.targetShapeId);
            if (shape != null) {
                shape.mediaCommand = command.command;
                if (shape.action.type == ActionType.NONE) {
                    shape.action = new Action(mediaActionType(command.command), "", null, null);
                }
            }
        }
    }

    /**
     * Substring checks in this order: toggle, pause, stop, play; anything else toggles. Example:
     * playFrom(0.0) gives MEDIA_PLAY.
     */
    private static ActionType mediaActionType(String command) {
        String value = command.toLowerCase(Locale.US);
        if (value.contains("toggle")) return ActionType.MEDIA_TOGGLE;
        if (value.contains("pause")) return ActionType.MEDIA_PAUSE;
        if (value.contains("stop")) return ActionType.MEDIA_STOP;
        if (value.contains("play")) return ActionType.MEDIA_PLAY;
        return ActionType.MEDIA_TOGGLE;
    }

    /** Runs once per slide after all slide parts are known, so forward links resolve
     * to the presentation order rather than the archive order. */
    private static void resolveSlideTargets(Slide slide, Map<String, Integer> slidesByPart) {
        // Sets the index on the Action object itself, which several shapes can share through group
        // inheritance, so they all receive the same index. linkTargetPart is copied for every
        // shape and is null for external or absent links.
        for (Shape shape : slide.shapes) {
            if (shape.action.type == ActionType.GOTO_SLIDE && shape.action.targetPart != null) {
                Integer target = slidesByPart.get(shape.action.targetPart);
                if (target != null) {
                    shape.action.targetSlideIndex = target;
                    shape.linkedSlideIndex = target;
                }
            }
            shape.linkTargetPart = shape.action.targetPart;
        }
    }

    private static String imageRelationship(
            XmlElement blip, Map<String, Relationship> relationships) {
        if (blip == null) return null;
        return relationshipTarget(relationships.get(relationshipAttribute(blip, "embed")));
    }

    private static String relationshipTarget(Relationship relationship) {
        return relationship == null ? null : relationship.internalTarget;
    }

    /**
     * Only an srgbClr child of solidFill is read; scheme colours give null here and are resolved
     * by the callers that need them.
     */
    private static String parseDirectSolidFill(XmlElement parent) {
        XmlElement fill = firstChild(parent, "solidFill");
        return fill == null ? null : srgbColor(firstChild(fill, "srgbClr"));
    }

    /**
     * Requires exactly six hex digits. An alpha child in thousandths of a percent becomes a 0 to
     * 255 byte: val="50000" gives round(127.5) = 128 and #80RRGGBB; full opacity returns #RRGGBB
     * in upper case.
     */
    private static String srgbColor(XmlElement color) {
        if (color == null) return null;
        String hex = attribute(color, "val", "").trim();
        if (!hex.matches("(?i)[0-9a-f]{6}")) return null;
        int alpha = Math.round(percentageAttribute(firstChild(color, "alpha"), "val", 100_000f)
                * 255f / 100_000f);
        hex = hex.toUpperCase(Locale.US);
        return alpha >= 255 ? "#" + hex : String.format(Locale.US, "#%02X%s",
                Math.max(0, Math.min(255, alpha)), hex);
    }

    /** Walks the background inheritance from slide to layout to master. */
    private static Background resolveBackground(
            ZipFile zip, XmlElement slideOrLayout, Map<String, Relationship> relationships,
            Map<String, String> colorMap, ParseBudget budget,
            Map<String, Background> backgrounds) {
        // The slide's own bg wins. Otherwise the result for its layout, master fallback included,
        // is cached per layout part even when empty, so each layout is read at most once when
        // reading succeeds. Images resolve against the relationships of the part that holds the
        // background.
        Background local = parseBackground(slideOrLayout, relationships, colorMap);
        if (!local.isEmpty()) return local;
        try {
            String layoutPart = firstRelationshipTarget(relationships, SLIDE_LAYOUT_RELATIONSHIP);
            if (layoutPart == null) return Background.NONE;
            Background cached = backgrounds.get(layoutPart);
            if (cached != null) return cached;
            Map<String, Relationship> layoutRelationships = relationsFor(zip, layoutPart, budget);
            XmlElement layoutRoot;
            try (InputStream stream = entry(zip, layoutPart)) {
                layoutRoot = readXml(stream, budget);
            }
            Background layout = parseBackground(layoutRoot, layoutRelationships, colorMap);
            if (layout.isEmpty()) {
                String masterPart = firstRelationshipTarget(
                        layoutRelationships, SLIDE_MASTER_RELATIONSHIP);
                if (masterPart != null) {
                    XmlElement masterRoot;
                    try (InputStream stream = entry(zip, masterPart)) {
                        masterRoot = readXml(stream, budget);
                    }
                    layout = parseBackground(masterRoot,
                            relationsFor(zip, masterPart, budget), colorMap);
                }
            }
            backgrounds.put(layoutPart, layout);
            return layout;
        } catch (Exception ignored) {
            // A broken inherited background leaves the slide without a background.
            return Background.NONE;
        }
    }

    private static Background parseBackground(
            XmlElement root, Map<String, Relationship> relationships,
            Map<String, String> colorMap) {
        // Reads the first bg anywhere under the root. bgPr gives a direct srgb or scheme colour
        // plus the first blip's image target; a bgPr with neither counts as no background, so
        // inheritance continues. bgRef gives a scheme or srgb colour, and its idx is not
        // consulted.
        XmlElement background = firstDescendant(root, "bg");
        if (background == null) return Background.NONE;
        XmlElement properties = firstChild(background, "bgPr");
        if (properties != null) {
            String color = parseDirectSolidFill(properties);
            if (color == null) {
                XmlElement solid = firstChild(firstChild(properties, "solidFill"), "schemeClr");
                if (solid != null) color = resolveSchemeColor(solid, colorMap);
            }
            Background result = new Background(
                    color, imageRelationship(firstDescendant(properties, "blip"), relationships));
            return result.isEmpty() ? Background.NONE : result;
        }
        XmlElement reference = firstChild(background, "bgRef");
        if (reference != null) {
            XmlElement scheme = firstChild(reference, "schemeClr");
            String color = scheme != null
                    ? resolveSchemeColor(scheme, colorMap)
                    : srgbColor(firstChild(reference, "srgbClr"));
            if (color != null) return new Background(color, null);
        }
        return Background.NONE;
    }

    private static String firstRelationshipTarget(
            Map<String, Relationship> relationships, String type) {
        // The map is a HashMap, so when several relationships share the type, which one is
        // returned does not follow document order. External relationships are skipped.
        for (Relationship relationship : relationships.values()) {
            if (type.equalsIgnoreCase(relationship.type)
                    && relationship.internalTarget != null) {
                return relationship.internalTarget;
            }
        }
        return null;
    }

    private static Map<String, Relationship> relationsFor(
            ZipFile zip, String part, ParseBudget budget)
            throws IOException, XmlPullParserException {
        // Locates the part's relationships in the _rels folder beside it and resolves targets
        // against the part's own directory.
        String directory = part.substring(0, part.lastIndexOf('/') + 1);
        String name = part.substring(part.lastIndexOf('/') + 1);
        return relationships(zip, directory + "_rels/" + name + ".rels", directory, budget);
    }

    private static String parseStyleRefColor(
            XmlElement style, String referenceName, Map<String, String> colorMap) {
        // idx="0" means no reference and gives null; a missing idx counts as a reference. Only a
        // schemeClr child resolves; other colour forms under the reference give null.
        if (style == null) return null;
        XmlElement reference = firstChild(style, referenceName);
        if (reference == null || "0".equals(attribute(reference, "idx", "1"))) return null;
        XmlElement color = firstChild(reference, "schemeClr");
        return color == null ? null : resolveSchemeColor(color, colorMap);
    }

    /**
     * Looks the scheme name up in the theme palette, then applies modifiers in document order with
     * amounts in thousandths of a percent. Example: a channel of 200 with lumMod 50000 then lumOff
     * 50000 becomes 100 + 127.5, rounded to 228. Unknown modifiers are ignored, a modifier without
     * val uses 1.0, and an unknown name gives null.
     */
    private static String resolveSchemeColor(XmlElement schemeColor, Map<String, String> colorMap) {
        String name = attribute(schemeColor, "val", null);
        String hex = name == null ? null : colorMap.get(name);
        if (hex == null || hex.length() != 6) return null;
        float red = Integer.parseInt(hex.substring(0, 2), 16);
        float green = Integer.parseInt(hex.substring(2, 4), 16);
        float blue = Integer.parseInt(hex.substring(4, 6), 16);
        int alpha = 100;
        for (XmlElement modifier : schemeColor.children) {
            float amount = percentageAttribute(modifier, "val", 100_000f) / 100_000f;
            switch (modifier.name) {
                // alpha val="60000" gives 60, later written as round(60 × 2.55) = 153, the byte 99
                // in front of the colour.
                case "alpha": alpha = Math.round(amount * 100f); break;
                case "lumMod": red *= amount; green *= amount; blue *= amount; break;
                case "lumOff": red += 255f * amount; green += 255f * amount; blue += 255f * amount; break;
                case "tint":
                    red = 255f * (1f - amount) + red * amount;
                    green = 255f * (1f - amount) + green * amount;
                    blue = 255f * (1f - amount) + blue * amount; break;
                case "shade": red *= amount; green *= amount; blue *= amount; break;
                default: break;
            }
        }
        String color = String.format(Locale.US, "%02X%02X%02X", clampChannel(red),
                clampChannel(green), clampChannel(blue));
        return alpha >= 100 ? "#" + color : String.format(Locale.US, "#%02X%s",
                Math.max(0, Math.min(255, Math.round(alpha * 255f / 100f))), color);
    }

    private static int clampChannel(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * Reads the first slideMaster's clrMap and the theme it relates to. The palette maps slot
     * names such as dk1 or accent1 to six-digit upper-case hex, and each clrMap alias is added
     * under its own name with the colour of the slot it points to, so schemeClr bg1 resolves
     * through its mapped slot. Any exception gives ThemeInfo.EMPTY, leaving scheme colours and
     * theme fonts unresolved.
     */
    private static ThemeInfo loadTheme(
            ZipFile zip, Map<String, Relationship> presentationRelationships, ParseBudget budget) {
        try {
            String masterPart = null;
            for (Relationship relationship : presentationRelationships.values()) {
                if (SLIDE_MASTER_RELATIONSHIP.equalsIgnoreCase(relationship.type)
                        && relationship.internalTarget != null) {
                    masterPart = relationship.internalTarget;
                    break;
                }
            }
            if (masterPart == null) return ThemeInfo.EMPTY;

            XmlElement masterRoot;
            try (InputStream masterInput = entry(zip, masterPart)) {
                masterRoot = readXml(masterInput, budget);
            }
            XmlElement clrMap = firstDescendant(masterRoot, "clrMap");
            Map<String, String> colorMap = new HashMap<>();
            if (clrMap != null) {
                for (String alias : CLR_MAP_PLACEHOLDERS) {
                    String source = attribute(clrMap, alias, null);
                    if (source != null) colorMap.put(alias, source);
                }
            }

            final String masterDirectory = masterPart.substring(0, masterPart.lastIndexOf('/') + 1);
            final String masterName = masterPart.substring(masterPart.lastIndexOf('/') + 1);
            Map<String, Relationship> masterRelationships = relationships(zip,
                    masterDirectory + "_rels/" + masterName + ".rels", masterDirectory, budget);

            String themePart = null;
            for (Relationship relationship : masterRelationships.values()) {
                if (THEME_RELATIONSHIP.equalsIgnoreCase(relationship.type)
                        && relationship.internalTarget != null) {
                    themePart = relationship.internalTarget;
                    break;
                }
            }
            if (themePart == null) return ThemeInfo.EMPTY;
            XmlElement themeRoot;
            try (InputStream themeInput = entry(zip, themePart)) {
                themeRoot = readXml(themeInput, budget);
            }
            XmlElement fontScheme = firstDescendant(themeRoot, "fontScheme");
            String majorLatin = latinTypeface(firstChild(fontScheme, "majorFont"));
            String minorLatin = latinTypeface(firstChild(fontScheme, "minorFont"));
            XmlElement scheme = firstDescendant(themeRoot, "clrScheme");
            // Without clrScheme the fonts are kept but the palette is empty.
            if (scheme == null) return new ThemeInfo(
                    Collections.<String, String>emptyMap(), majorLatin, minorLatin);
            Map<String, String> values = new HashMap<>();
            for (XmlElement slot : scheme.children) {
                String color = themeSlotColor(slot);
                if (color != null) values.put(slot.name, color);
            }
            // An alias whose target slot has no usable colour is left out, so scheme colours
            // naming it give null.
            for (Map.Entry<String, String> alias : colorMap.entrySet()) {
                String color = values.get(alias.getValue());
                if (color != null) values.put(alias.getKey(), color);
            }
            return new ThemeInfo(values, majorLatin, minorLatin);
        } catch (Exception ignored) {
            return ThemeInfo.EMPTY;
        }
    }

    /**
     * Null when the font element or its latin child is missing or the typeface is blank.
     */
    private static String latinTypeface(XmlElement font) {
        XmlElement latin = firstChild(font, "latin");
        return latin == null ? null
                : blankToNull(attribute(latin, "typeface", null));
    }

    /** Recognises strict hexadecimal RGB from a theme palette entry. */
    private static String themeSlotColor(XmlElement slot) {
        // srgbClr is read from val and sysClr from lastClr; any other form, or a value that is not
        // six hex digits, leaves the slot out of the palette.
        XmlElement srgb = firstChild(slot, "srgbClr");
        if (srgb != null) {
            String value = attribute(srgb, "val", "").trim();
            return value.matches("(?i)[0-9a-f]{6}")
                    ? value.toUpperCase(Locale.US) : null;
        }
        XmlElement system = firstChild(slot, "sysClr");
        if (system != null) {
            String value = attribute(system, "lastClr", "").trim();
            return value.matches("(?i)[0-9a-f]{6}")
                    ? value.toUpperCase(Locale.US) : null;
        }
        return null;
    }

    private static int alphaOf(String color) {
        // 255 for null or #RRGGBB; for #AARRGGBB, the two hex digits after #.
        if (color == null || color.length() != 9) return 255;
        try { return Integer.parseInt(color.substring(1, 3), 16); }
        catch (NumberFormatException invalid) { return 255; }
    }

    private static Map<String, Relationship> relationships(
            ZipFile zip, String relationshipPart, String baseDirectory,
            ParseBudget budget)
            throws IOException, XmlPullParserException {
        // A missing relationships part gives an empty read-only map. Every Relationship element is
        // charged to the budget, even those skipped for a missing Id or Target, and a repeated Id
        // keeps the last entry. Example: base ppt/slides/ with ../media/image2.png gives
        // ppt/media/image2.png.
        ZipEntry entry = zip.getEntry(relationshipPart);
        if (entry == null) return Collections.emptyMap();
        Map<String, Relationship> result = new HashMap<>();
        try (InputStream input = zip.getInputStream(entry)) {
            XmlElement root = readXml(input, budget);
            for (XmlElement relationship : childrenNamed(root, "Relationship")) {
                budget.acceptRelationship();
                String id = attribute(relationship, "Id", null);
                String target = attribute(relationship, "Target", null);
                if (id == null || target == null) continue;
                boolean external = "External".equalsIgnoreCase(
                        attribute(relationship, "TargetMode", "Internal"));
                String type = attribute(relationship, "Type", "");
                // Internal targets are resolved against the directory of the source part, so that
                // relative targets such as "../slideLayouts/slideLayout1.xml" become package
                // paths; a target starting with '/' is already a package path. External targets
                // are kept only in their raw form.
                String internal = external ? null : normalisePackagePath(
                        target.startsWith("/") ? target : baseDirectory + target);
                result.put(id, new Relationship(id, type, target, internal, external));
            }
        }
        return result;
    }

    private static Map<String, File> extractMedia(ZipFile zip, File mediaCacheDir)
            throws IOException {
        // Copies every non-directory ppt/media/ entry, referenced or not, into the cache. The file
        // name is the hex hashCode of the full entry name, a hyphen, then the name with characters
        // other than letters, digits, dot, underscore and hyphen replaced by _, so ppt/media/my
        // clip.mp4 ends in -my_clip.mp4. The byte limits are checked again while copying.
        Map<String, File> result = new HashMap<>();
        long relevantBytes = 0L;
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String name = entry.getName();
            if (entry.isDirectory() || !name.startsWith("ppt/media/")) continue;
            String safeName = name.substring("ppt/media/".length())
                    .replaceAll("[^A-Za-z0-9._-]", "_");
            File file = new File(mediaCacheDir,
                    Integer.toHexString(name.hashCode()) + "-" + safeName);
            try (InputStream input = zip.getInputStream(entry);
                 FileOutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                long entryBytes = 0L;
                while ((read = input.read(buffer)) != -1) {
                    entryBytes += read;
                    relevantBytes += read;
                    if (entryBytes > MAX_MEDIA_ENTRY_BYTES
                            || relevantBytes > MAX_RELEVANT_UNCOMPRESSED_BYTES) {
                        throw new IOException("PPTX embedded media exceeds safe extraction limits");
                    }
                    output.write(buffer, 0, read);
                }
            }
            result.put(name, file);
        }
        return result;
    }

    private static InputStream entry(ZipFile zip, String name) throws IOException {
        // For parts the load cannot do without; a missing entry throws IOException instead of
        // returning null.
        ZipEntry value = zip.getEntry(name);
        if (value == null) throw new IOException("Required OOXML part is missing: " + name);
        return zip.getInputStream(value);
    }

    private static XmlPullParser parser(InputStream input) throws XmlPullParserException {
        // Namespace processing makes getName return local names and gives attributes their
        // namespace URIs; the stream is decoded as UTF-8.
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(input, "UTF-8");
        return parser;
    }

    private static XmlElement readXml(InputStream input, ParseBudget budget)
            throws XmlPullParserException, IOException {
        // Builds an element tree from one part. Each start tag counts against the per-part and
        // global node limits, and character data against both text limits. Text is appended to the
        // innermost open element, so directText holds only an element's own text. Comments and
        // processing instructions are ignored, and text outside the root is dropped.
        XmlPullParser parser = parser(input);
        Deque<XmlElement> stack = new ArrayDeque<>();
        XmlElement root = null;
        int nodes = 0;
        int textChars = 0;
        while (true) {
            // The tree is built with an explicit stack instead of recursion. The depth limit is
            // checked before a push, so at most MAX_XML_DEPTH elements are ever open at once.
            // nextToken, unlike next, reports the DOCDECL event rejected below.
            int event = parser.nextToken();
            if (event == XmlPullParser.END_DOCUMENT) break;
            if (event == XmlPullParser.START_TAG) {
                if (++nodes > MAX_XML_NODES) {
                    throw new XmlPullParserException("XML part exceeds node limit");
                }
                budget.acceptXmlNode();
                if (stack.size() >= MAX_XML_DEPTH) {
                    throw new XmlPullParserException("XML part exceeds depth limit");
                }
                if (parser.getAttributeCount() > MAX_XML_ATTRIBUTES_PER_NODE) {
                    throw new XmlPullParserException("XML element exceeds attribute limit");
                }
                XmlElement element = new XmlElement(parser.getName(), parser.getNamespace());
                for (int index = 0; index < parser.getAttributeCount(); index++) {
                    element.putAttribute(parser.getAttributeNamespace(index),
                            parser.getAttributeName(index), parser.getAttributeValue(index));
                }
                if (stack.isEmpty()) root = element;
                else stack.peek().children.add(element);
                stack.push(element);
            } else if ((event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT
                    || event == XmlPullParser.ENTITY_REF) && !stack.isEmpty()) {
                // With nextToken, entity references arrive as separate events; getText gives their
                // replacement text, which is appended in place.
                String text = parser.getText();
                textChars += text == null ? 0 : text.length();
                if (textChars > MAX_XML_TEXT_CHARS) {
                    throw new XmlPullParserException("XML part exceeds text limit");
                }
                budget.acceptXmlText(text == null ? 0 : text.length());
                stack.peek().directText.append(text);
            } else if (event == XmlPullParser.END_TAG && !stack.isEmpty()) {
                stack.pop();
            } else if (event == XmlPullParser.DOCDECL) {
                // Document type declarations are rejected outright.
                throw new XmlPullParserException("XML document declarations are not accepted");
            }
        }
        if (root == null) throw new XmlPullParserException("XML part has no root element");
        return root;
    }

    private static void validateArchiveBudget(ZipFile zip) throws IOException {
        // Counts all entries and fully reads every entry ending in .xml or .rels plus every
        // ppt/media/ entry, checking each against its own cap and all of them against the shared
        // total. A ppt/media/ entry ending in .xml gets the XML cap. Other entries are neither
        // read nor counted toward the byte total.
        int entries = 0;
        long relevantBytes = 0L;
        Enumeration<? extends ZipEntry> values = zip.entries();
        byte[] buffer = new byte[32 * 1024];
        while (values.hasMoreElements()) {
            ZipEntry entry = values.nextElement();
            if (++entries > MAX_OOXML_ENTRIES) {
                throw new IOException("PPTX has too many ZIP entries");
            }
            if (entry.isDirectory()) continue;
            String name = entry.getName();
            boolean xmlLike = name.endsWith(".xml") || name.endsWith(".rels")
                    || "[Content_Types].xml".equals(name);
            boolean media = name.startsWith("ppt/media/");
            if (!xmlLike && !media) continue;
            long maximum = xmlLike ? MAX_XML_ENTRY_BYTES : MAX_MEDIA_ENTRY_BYTES;
            long actual = 0L;
            try (InputStream input = zip.getInputStream(entry)) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    actual += read;
                    relevantBytes += read;
                    if (actual > maximum) {
                        throw new IOException("PPTX ZIP entry exceeds safe limit");
                    }
                    if (relevantBytes > MAX_RELEVANT_UNCOMPRESSED_BYTES) {
                        throw new IOException("PPTX uncompressed content exceeds safe limit");
                    }
                }
            }
        }
    }

    private static String normalisePackagePath(String path) {
        // Splits on / after turning backslashes into /, drops empty and . segments, and lets ..
        // remove the previous segment, or nothing at the root. Example:
        // ppt/slides/../media/./a.png gives ppt/media/a.png and ../../x gives x. The result never
        // starts with /.
        Deque<String> result = new ArrayDeque<>();
        for (String part : path.replace('\\', '/').split("/")) {
            if (part.isEmpty() || ".".equals(part)) continue;
            if ("..".equals(part)) {
                if (!result.isEmpty()) result.removeLast();
            } else {
                result.addLast(part);
            }
        }
        return String.join("/", result);
    }

    private static XmlElement firstChild(XmlElement parent, String name) {
        // Direct children only; a null parent gives null, which lets lookups be chained without
        // checks.
        if (parent == null) return null;
        for (XmlElement child : parent.children) {
            if (name.equals(child.name)) return child;
        }
        return null;
    }

    private static List<XmlElement> childrenNamed(XmlElement parent, String name) {
        // A null parent gives an empty read-only list.
        if (parent == null) return Collections.emptyList();
        List<XmlElement> result = new ArrayList<>();
        for (XmlElement child : parent.children) {
            if (name.equals(child.name)) result.add(child);
        }
        return result;
    }

    private static XmlElement firstDescendant(XmlElement parent, String name) {
        // Depth-first pre-order search that excludes parent itself; the first match in document
        // order wins, even over a shallower match in a later branch.
        if (parent == null) return null;
        for (XmlElement child : parent.children) {
            if (name.equals(child.name)) return child;
            XmlElement nested = firstDescendant(child, name);
            if (nested != null) return nested;
        }
        return null;
    }

    private static List<XmlElement> descendants(XmlElement parent, String name) {
        // All matches below parent in document order, parent excluded; matches nested inside other
        // matches are included too.
        ArrayList<XmlElement> result = new ArrayList<>();
        collectDescendants(parent, name, result);
        return result;
    }

    private static void collectDescendants(XmlElement parent, String name, List<XmlElement> output) {
        if (parent == null) return;
        for (XmlElement child : parent.children) {
            if (name.equals(child.name)) output.add(child);
            collectDescendants(child, name, output);
        }
    }

    private static String relationshipAttribute(XmlElement element, String localName) {
        // Tries the attribute in the relationships namespace, then a literal r:-prefixed name,
        // then the bare local name, which XmlElement.attribute also matches in any namespace.
        if (element == null) return null;
        String namespaced = element.attributeNs(RELATIONSHIP_NS, localName);
        if (namespaced != null) return namespaced;
        String prefixed = element.attribute("r:" + localName, null);
        return prefixed == null ? element.attribute(localName, null) : prefixed;
    }

    private static String attribute(XmlElement element, String name, String fallback) {
        return element == null ? fallback : element.attribute(name, fallback);
    }

    private static int intAttribute(XmlElement element, String name, int fallback) {
        // A missing attribute parses the fallback's string form; Integer.parseInt does not trim,
        // so a padded value also gives the fallback.
        try {
            return Integer.parseInt(attribute(element, name, String.valueOf(fallback)));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static float floatAttribute(XmlElement element, String name, float fallback) {
        // Float.parseFloat accepts surrounding whitespace, unlike Integer.parseInt in
        // intAttribute.
        try {
            return Float.parseFloat(attribute(element, name, String.valueOf(fallback)));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static float percentageAttribute(XmlElement element, String name, float fallback) {
        // Returns the raw attribute number without scaling; callers divide by 100,000 where they
        // need a fraction.
        return floatAttribute(element, name, fallback);
    }

    private static boolean booleanAttribute(XmlElement element, String name, boolean fallback) {
        // Not trimmed: 1, true or on in any case give true, any other present value gives false,
        // and only a missing one uses the fallback.
        String value = attribute(element, name, null);
        if (value == null) return fallback;
        return "1".equals(value) || "true".equalsIgnoreCase(value)
                || "on".equalsIgnoreCase(value);
    }

    /**
     * SHAPE comes from sp, CONNECTOR from cxnSp, PICTURE from pic and GRAPHIC_FRAME from
     * graphicFrame in parseDrawingChildren.
     */
    public enum ShapeKind {
        SHAPE, PICTURE, CONNECTOR, GRAPHIC_FRAME
    }

    /**
     * Chosen by actionType from a hyperlink or by mediaActionType for shapes targeted by a media
     * command; MEDIA_PLAY, MEDIA_PAUSE and MEDIA_STOP only arise from commands.
     */
    public enum ActionType {
        NONE,
        GOTO_SLIDE,
        FIRST_SLIDE,
        LAST_SLIDE,
        NEXT_SLIDE,
        PREVIOUS_SLIDE,
        LAST_SLIDE_VIEWED,
        END_SHOW,
        EXTERNAL_URL,
        MEDIA_TOGGLE,
        MEDIA_PLAY,
        MEDIA_PAUSE,
        MEDIA_STOP
    }

    /** A click action parsed from a hyperlink or derived from a media command. */
    public static final class Action {
        /**
         * Shared empty action; its targetSlideIndex is never set because resolveSlideTargets only
         * touches GOTO_SLIDE actions.
         */
        public static final Action NONE = new Action(ActionType.NONE, "", null, null);

        public final ActionType type;
        /**
         * The hyperlink's action attribute, not the relationship target; empty for media-command
         * actions.
         */
        public final String rawUri;
        public final String targetPart;
        public final String externalUri;
        /**
         * Presentation index of a resolved GOTO_SLIDE target, -1 otherwise.
         */
        public int targetSlideIndex = -1;

        Action(ActionType type, String rawUri, String targetPart, String externalUri) {
            this.type = type;
            this.rawUri = rawUri == null ? "" : rawUri;
            this.targetPart = targetPart;
            this.externalUri = externalUri;
        }
    }

    public static final class Slide {
        /**
         * Mutable slide model filled by parseSlide; shapes are in document order, which is also
         * their z order.
         */
        public final String partName;
        public final List<Shape> shapes = new ArrayList<>();
        public final List<AnimationTrigger> animationTriggers = new ArrayList<>();
        public final List<MediaCommand> mediaCommands = new ArrayList<>();
        /**
         * Defaults for a slide without a transition element or without a main sequence.
         */
        public PptxSlideTransition transition = PptxSlideTransition.ABSENT;
        public PptxEntranceTimeline entranceTimeline = PptxEntranceTimeline.EMPTY;
        /**
         * Colour in #RRGGBB or #AARRGGBB form and package path of the background image; either or
         * both may be null.
         */
        public String backgroundFillColor;
        public String backgroundImageEntry;

        Slide(String partName) { this.partName = partName; }

        public List<AnimationTrigger> animationTriggersFor(int triggerShapeId) {
            // Linear scan returning a new list each call; one shape can trigger several
            // interactive sequences.
            List<AnimationTrigger> result = new ArrayList<>();
            for (AnimationTrigger trigger : animationTriggers) {
                if (trigger.triggerShapeId == triggerShapeId) result.add(trigger);
            }
            return result;
        }

        public String title() {
            // Text of the first shape in z order whose name contains title in any case and whose
            // text is non-empty, with newlines turned into spaces; otherwise the part's file name,
            // such as slide3.xml.
            for (Shape shape : shapes) {
                if (shape.name.toLowerCase(Locale.US).contains("title")
                        && !shape.text.isEmpty()) {
                    return shape.text.replace('\n', ' ');
                }
            }
            return partName.substring(partName.lastIndexOf('/') + 1);
        }
    }

    public static final class Shape {
        /**
         * Mutable model of one drawn element; positions and sizes are EMU in slide coordinates.
         */
        public int id = -1;
        public String name = "Shape";
        public String description = "";
        public String text = "";
        public String geometry = "rect";
        public TextBody textBody = TextBody.EMPTY;
        public ShapeKind kind = ShapeKind.SHAPE;
        /**
         * #RRGGBB or #AARRGGBB, or null when neither a direct fill nor a fillRef applied.
         */
        public String fillColor;
        /**
         * Alpha byte taken from fillColor.
         */
        public int fillAlpha = 255;
        public String lineColor;
        /**
         * Outline width in EMU; 0 means no usable width.
         */
        public float lineWidth;
        public float rotationDegrees;
        /**
         * Document order across the whole slide, with groups flattened.
         */
        public int zIndex;
        public boolean flipH;
        public boolean flipV;
        /**
         * Set from cNvPr hidden and also by resolveTimelineTargets for click-revealed shapes.
         */
        public boolean initiallyHidden;
        /** True when the slide's entrance timeline animates this shape. */
        public boolean entranceAnimated;
        /**
         * Package paths of the picture, the linked media and the embedded media; see
         * effectiveMediaEntry.
         */
        public String imageEntry;
        public String mediaEntry;
        public String mediaEmbedEntry;
        public String mediaCommand;
        /**
         * Presentation index for a resolved GOTO_SLIDE link, -1 otherwise; mirrors
         * action.targetSlideIndex.
         */
        public int linkedSlideIndex = -1;
        public String linkTargetPart;
        /**
         * Axis-aligned box of the transformed unit square; empty when the shape had no size.
         */
        public final RectF bounds = new RectF();
        /**
         * Maps the unit square onto the shape in slide coordinates, group transforms included.
         */
        public AffineTransform transform = AffineTransform.IDENTITY;
        /**
         * Raw srcRect values as stored by parsePicture.
         */
        public float cropLeft;
        public float cropTop;
        public float cropRight;
        public float cropBottom;
        public Action action = Action.NONE;
        /**
         * ph type and idx, defaulted to obj and 0; null for non-placeholders.
         */
        public String placeholderType;
        public String placeholderIndex;
        /**
         * Colour from the style's fontRef, or null.
         */
        public String glyphColor;

        /** PPTX shapes carry no markers; always null. */
        @Deprecated
        public String marker(String key) { return null; }

        /**
         * Always false, since shapes carry no markers.
         */
        @Deprecated
        public boolean markerEquals(String key, String expected) { return false; }
    }

    public static final class TextRun {
        public final String text;
        public final TextStyle style;

        TextRun(String text, TextStyle style) {
            // A null style is replaced by TextStyle.EMPTY, so style is never null.
            this.text = text;
            this.style = style == null ? TextStyle.EMPTY : style;
        }
    }

    public static final class Paragraph {
        /**
         * Formatting of one paragraph; nullable numeric fields mean the value was not specified at
         * any level.
         */
        public final List<TextRun> runs = new ArrayList<>();
        public TextStyle defaultStyle = TextStyle.EMPTY;
        /**
         * Raw algn value, such as l or ctr.
         */
        public String alignment = "l";
        public boolean bullet;
        public String bulletChar;
        public String bulletFont;
        /**
         * Zero-based list level from pPr lvl.
         */
        public int level;
        public Float lineSpacingPercent;
        public Float lineSpacingPoints;
        public Float spaceBeforePoints;
        public Float spaceBeforePercent;
        public Float spaceAfterPoints;
        public Float spaceAfterPercent;
        public Float marginLeftEmu;
        public Float indentEmu;
    }

    public static final class TextBody {
        /**
         * EMPTY has a read-only paragraph list, and adding to it throws
         * UnsupportedOperationException, so parseTextBody builds a new TextBody before filling
         * paragraphs.
         */
        public static final TextBody EMPTY = new TextBody(true);

        public final List<Paragraph> paragraphs;
        /**
         * Insets in EMU.
         */
        public float marginLeft;
        public float marginTop;
        public float marginRight;
        public float marginBottom;
        public String verticalAnchor = PptxTextStyles.DEFAULT_ANCHOR;
        /**
         * Font scale from normAutofit; 100 means unscaled.
         */
        public float fontScalePercent = 100f;
        /**
         * Line spacing reduction percent from normAutofit; 0 means none.
         */
        public float lineSpacingReductionPercent;
        public PptxAutofit.Mode autofitMode = PptxAutofit.Mode.NONE;

        private TextBody(boolean immutable) {
            this.paragraphs = immutable ? Collections.<Paragraph>emptyList()
                    : new ArrayList<Paragraph>();
        }

        public TextBody() {
            this(false);
        }

        public String plainText() {
            // Joins paragraphs with newlines; br runs add further newlines inside a paragraph.
            StringBuilder builder = new StringBuilder();
            for (int index = 0; index < paragraphs.size(); index++) {
                if (index > 0) builder.append('\n');
                for (TextRun run : paragraphs.get(index).runs) builder.append(run.text);
            }
            return builder.toString();
        }
    }

    public static final class TextStyle {
        /**
         * Run-level style; null flags and a fontSizePoints of -1 mean unset.
         */
        public static final TextStyle EMPTY = new TextStyle();

        public float fontSizePoints = -1f;
        public Boolean bold;
        public Boolean italic;
        public Boolean underline;
        public String typeface;
        public String color;
        public Action action = Action.NONE;

        public boolean isBold() { return Boolean.TRUE.equals(bold); }

        public boolean isItalic() { return Boolean.TRUE.equals(italic); }

        public boolean isUnderline() { return Boolean.TRUE.equals(underline); }

        static TextStyle merge(TextStyle lower, TextStyle higher) {
            // Per field, the higher style's value wins when set, otherwise the lower one's. EMPTY
            // or null on either side returns the other object itself rather than a copy. Example:
            // lower 18 pt bold and higher size -1 with bold false give 18 pt, not bold.
            if (lower == null || lower == EMPTY) return higher == null ? EMPTY : higher;
            if (higher == null || higher == EMPTY) return lower;
            TextStyle result = new TextStyle();
            result.fontSizePoints = higher.fontSizePoints > 0f
                    ? higher.fontSizePoints : lower.fontSizePoints;
            result.bold = higher.bold != null ? higher.bold : lower.bold;
            result.italic = higher.italic != null ? higher.italic : lower.italic;
            result.underline = higher.underline != null ? higher.underline : lower.underline;
            result.typeface = higher.typeface != null ? higher.typeface : lower.typeface;
            result.color = higher.color != null ? higher.color : lower.color;
            result.action = higher.action.type != ActionType.NONE ? higher.action : lower.action;
            return result;
        }
    }

    /** The effects run when the trigger shape is clicked. */
    public static final class AnimationTrigger {
        /**
         * Shape id of the onClick trigger; effects are a read-only copy in first-seen target
         * order.
         */
        public final int triggerShapeId;
        public final List<AnimationEffect> effects;

        AnimationTrigger(int triggerShapeId, List<AnimationEffect> effects) {
            this.triggerShapeId = triggerShapeId;
            this.effects = Collections.unmodifiableList(new ArrayList<>(effects));
        }
    }

    public static final class AnimationEffect {
        /**
         * One target's effect within a click trigger; filter defaults to appear.
         */
        public final int targetShapeId;
        public final String filter;
        public final long durationMs;
        public final boolean reveal;
        public final boolean entrance;

        AnimationEffect(int targetShapeId, String filter, long durationMs,
                        boolean reveal, boolean entrance) {
            this.targetShapeId = targetShapeId;
            this.filter = filter == null ? "appear" : filter;
            this.durationMs = durationMs;
            this.reveal = reveal;
            this.entrance = entrance;
        }

        public boolean isFade() {
            // Substring match in any case, so any filter whose text contains fade counts.
            return filter.toLowerCase(Locale.US).contains("fade");
        }
    }

    public static final class MediaCommand {
        /**
         * Target shape id and raw cmd verb from a timing cmd element.
         */
        public final int targetShapeId;
        public final String command;

        MediaCommand(int targetShapeId, String command) {
            this.targetShapeId = targetShapeId;
            this.command = command;
        }
    }

    /** A cumulative 2D affine transform in root-slide coordinates. */
    public static final class AffineTransform {
        /**
         * Maps x,y to a·x + c·y + tx and b·x + d·y + ty; IDENTITY leaves every point in place.
         */
        public static final AffineTransform IDENTITY = new AffineTransform(
                1f, 0f, 0f, 1f, 0f, 0f);

        public final float a;
        public final float b;
        public final float c;
        public final float d;
        public final float tx;
        public final float ty;

        AffineTransform(float a, float b, float c, float d, float tx, float ty) {
            this.a = a;
            this.b = b;
            this.c = c;
            this.d = d;
            this.tx = tx;
            this.ty = ty;
        }

        static AffineTransform translation(float dx, float dy) {
            return new AffineTransform(1f, 0f, 0f, 1f, dx, dy);
        }

        static AffineTransform scale(float x, float y) {
            return new AffineTransform(x, 0f, 0f, y, 0f, 0f);
        }

        /**
         * Translates the pivot to the origin, rotates, and moves it back. Positive degrees turn +x
         * toward +y, which is clockwise on a y-down display.
         */
        static AffineTransform rotateAt(float degrees, float pivotX, float pivotY) {
            double radians = Math.toRadians(degrees);
            float cos = (float) Math.cos(radians);
            float sin = (float) Math.sin(radians);
            return translation(pivotX, pivotY)
                    .compose(new AffineTransform(cos, sin, -sin, cos, 0f, 0f))
                    .compose(translation(-pivotX, -pivotY));
        }

        static AffineTransform flipAt(boolean horizontal, boolean vertical,
                                      float pivotX, float pivotY) {
            // Mirrors about the pivot along the chosen axes by the same translate, scale,
            // translate pattern.
            return translation(pivotX, pivotY)
                    .compose(scale(horizontal ? -1f : 1f, vertical ? -1f : 1f))
                    .compose(translation(-pivotX, -pivotY));
        }

        /** Returns the transform that applies the supplied one first, then this one. */
        public AffineTransform compose(AffineTransform next) {
            // Example: translation(10,0).compose(scale(2,2)) maps 1,1 to 12,2, because the scale
            // runs first.
            return new AffineTransform(
                    a * next.a + c * next.b,
                    b * next.a + d * next.b,
                    a * next.c + c * next.d,
                    b * next.c + d * next.d,
                    a * next.tx + c * next.ty + tx,
                    b * next.tx + d * next.ty + ty);
        }

        public float[] mapPoint(float x, float y) {
            // Allocates a new two-element array per call.
            return new float[]{
                    a * x + c * y + tx,
                    b * x + d * y + ty
            };
        }

        public RectF mapRect(RectF value) {
            // Maps the four corners and returns their bounding box, so a rotated rectangle yields
            // a larger axis-aligned box.
            float[] upperLeft = mapPoint(value.left, value.top);
            float[] upperRight = mapPoint(value.right, value.top);
            float[] lowerRight = mapPoint(value.right, value.bottom);
            float[] lowerLeft = mapPoint(value.left, value.bottom);
            return new RectF(
                    min(upperLeft[0], upperRight[0], lowerRight[0], lowerLeft[0]),
                    min(upperLeft[1], upperRight[1], lowerRight[1], lowerLeft[1]),
                    max(upperLeft[0], upperRight[0], lowerRight[0], lowerLeft[0]),
                    max(upperLeft[1], upperRight[1], lowerRight[1], lowerLeft[1]));
        }

        private static float min(float one, float two, float three, float four) {
            return Math.min(Math.min(one, two), Math.min(three, four));
        }

        private static float max(float one, float two, float three, float four) {
            return Math.max(Math.max(one, two), Math.max(three, four));
        }
    }

    private static final class ParsedTransform {
        /**
         * EMU offsets and sizes plus rotation in degrees, read from an xfrm or taken from a
         * placeholder box.
         */
        final float x;
        final float y;
        final float width;
        final float height;
        final float rotationDegrees;
        final boolean flipH;
        final boolean flipV;

        ParsedTransform(float x, float y, float width, float height, float rotationDegrees,
                        boolean flipH, boolean flipV) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.rotationDegrees = rotationDegrees;
            this.flipH = flipH;
            this.flipV = flipV;
        }
    }

    private static final class ThemeInfo {
        /**
         * Palette from loadTheme: slot and clrMap alias names mapped to six-digit upper-case hex
         * without #.
         */
        static final ThemeInfo EMPTY =
                new ThemeInfo(Collections.<String, String>emptyMap(), null, null);
        final Map<String, String> colors;
        /** Latin typefaces of the theme's major and minor fonts. */
        final String majorLatin;
        final String minorLatin;

        ThemeInfo(Map<String, String> colors, String majorLatin,
                  String minorLatin) {
            this.colors = colors == null
                    ? Collections.<String, String>emptyMap() : colors;
            this.majorLatin = majorLatin;
            this.minorLatin = minorLatin;
        }
    }

    private static final class Relationship {
        /**
         * internalTarget is the normalised package path and is null for external links; rawTarget
         * is the Target attribute as written.
         */
        final String id;
        final String type;
        final String rawTarget;
        final String internalTarget;
        final boolean external;

        Relationship(String id, String type, String rawTarget, String internalTarget,
                     boolean external) {
            this.id = id;
            this.type = type;
            this.rawTarget = rawTarget;
            this.internalTarget = internalTarget;
            this.external = external;
        }
    }

    private static final class Background {
        /**
         * A background colour and image path; NONE stands for both being null, and callers test
         * that with isEmpty.
         */
        static final Background NONE = new Background(null, null);
        final String fillColor;
        final String imageEntry;

        Background(String fillColor, String imageEntry) {
            this.fillColor = fillColor;
            this.imageEntry = imageEntry;
        }

        boolean isEmpty() {
            return fillColor == null && imageEntry == null;
        }
    }

    private static final class LayoutParts {
        /**
         * Placeholder data of one layout part, cached by layout part name during load.
         */
        static final LayoutParts EMPTY = new LayoutParts(
                Collections.<String, PlaceholderBox>emptyMap(),
                Collections.<String, Level[]>emptyMap(),
                Collections.<String, BodyProperties>emptyMap());
        final Map<String, PlaceholderBox> boxes;
        final Map<String, Level[]> placeholderStyles;
        final Map<String, BodyProperties> bodyProperties;

        LayoutParts(Map<String, PlaceholderBox> boxes,
                    Map<String, Level[]> placeholderStyles,
                    Map<String, BodyProperties> bodyProperties) {
            this.boxes = boxes;
            this.placeholderStyles = placeholderStyles;
            this.bodyProperties = bodyProperties;
        }
    }

    private static final class MasterParts {
        /**
         * Master counterpart of LayoutParts plus txStyles levels keyed by title, body and other.
         */
        static final MasterParts EMPTY = new MasterParts(
                Collections.<String, PlaceholderBox>emptyMap(),
                Collections.<String, Level[]>emptyMap(),
                Collections.<String, BodyProperties>emptyMap(),
                Collections.<String, Level[]>emptyMap());
        final Map<String, PlaceholderBox> boxes;
        final Map<String, Level[]> placeholderStyles;
        final Map<String, BodyProperties> bodyProperties;
        final Map<String, Level[]> textStyles;

        MasterParts(Map<String, PlaceholderBox> boxes,
                    Map<String, Level[]> placeholderStyles,
                    Map<String, BodyProperties> bodyProperties,
                    Map<String, Level[]> textStyles) {
            this.boxes = boxes;
            this.placeholderStyles = placeholderStyles;
            this.bodyProperties = bodyProperties;
            this.textStyles = textStyles;
        }
    }

    private static final class SlideStyleContext {
        /**
         * Per-slide view combining layout, master, document default text style and theme;
         * placeholders and textStyles are built once in the constructor.
         */
        static final SlideStyleContext EMPTY = new SlideStyleContext(
                LayoutParts.EMPTY, MasterParts.EMPTY, null, ThemeInfo.EMPTY);
        final PlaceholderResolver placeholders;
        final PptxTextStyles.Resolver textStyles;
        private final LayoutParts layout;
        private final MasterParts master;
        final ThemeInfo theme;

        SlideStyleContext(LayoutParts layout, MasterParts master,
                          Level[] documentDefaultTextStyle, ThemeInfo theme) {
            this.layout = layout == null ? LayoutParts.EMPTY : layout;
            this.master = master == null ? MasterParts.EMPTY : master;
            this.theme = theme == null ? ThemeInfo.EMPTY : theme;
            this.placeholders = new PlaceholderResolver(this.layout.boxes, this.master.boxes);
            this.textStyles = new PptxTextStyles.Resolver(this.layout.placeholderStyles,
                    this.master.placeholderStyles, this.master.textStyles,
                    documentDefaultTextStyle);
        }

        /** Resolves body properties through master, layout, then the shape's own. */
        BodyProperties resolveBodyProperties(String type, String index,
                                             BodyProperties local) {
            // Master properties are looked up by type only and layout ones by type and index; with
            // no placeholder type only the shape's own properties are merged. Never returns null,
            // so callers can read fields directly.
            BodyProperties lower = type == null ? null
                    : BodyProperties.merge(lookupBody(master.bodyProperties, type, null),
                    lookupBody(layout.bodyProperties, type, index));
            BodyProperties result = BodyProperties.merge(lower, local);
            return result == null ? new BodyProperties() : result;
        }

        private static BodyProperties lookupBody(Map<String, BodyProperties> map,
                                                 String type, String index) {
            // Tries type with index, type alone, then PptxTextStyles.placeholderFamily(type) with
            // index and alone. A null index skips both index lookups.
            BodyProperties value = index == null ? null : map.get(PptxTextStyles.key(type, index));
            if (value == null) value = map.get(PptxTextStyles.key(type, null));
            if (value == null) {
                String family = PptxTextStyles.placeholderFamily(type);
                if (index != null) value = map.get(PptxTextStyles.key(family, index));
                if (value == null) value = map.get(PptxTextStyles.key(family, null));
            }
            return value;
        }
    }

    public static final class PlaceholderResolver {
        private final Map<String, PlaceholderBox> layout;
        private final Map<String, PlaceholderBox> master;

        public PlaceholderResolver(Map<String, PlaceholderBox> layout,
                            Map<String, PlaceholderBox> master) {
            this.layout = layout == null ? Collections.<String, PlaceholderBox>emptyMap() : layout;
            this.master = master == null ? Collections.<String, PlaceholderBox>emptyMap() : master;
        }

        public PlaceholderBox resolve(String type, String index) {
            // Finds a placeholder's box: layout by type and index, layout by type, master by type
            // and index, master by type, then the same four lookups for the type's family.
            PlaceholderBox result = layout.get(placeholderKey(type, index));
            if (result == null) result = layout.get(placeholderKey(type, null));
            if (result == null) result = master.get(placeholderKey(type, index));
            if (result == null) result = master.get(placeholderKey(type, null));
            return result == null ? familyBox(type, index) : result;
        }

        private PlaceholderBox familyBox(String type, String index) {
            // Skipped when placeholderFamily gives null or the type itself, since the first four
            // lookups already covered that key.
            String family = PptxTextStyles.placeholderFamily(type);
            if (family == null || family.equals(type)) return null;
            PlaceholderBox result = layout.get(placeholderKey(family, index));
            if (result == null) result = layout.get(placeholderKey(family, null));
            if (result == null) result = master.get(placeholderKey(family, index));
            return result == null ? master.get(placeholderKey(family, null)) : result;
        }
    }

    public static final class PlaceholderBox {
        /**
         * Box in EMU from a layout or master placeholder xfrm; placeholderBoxes only builds boxes
         * with positive width and height.
         */
        public final float x;
        public final float y;
        public final float width;
        public final float height;

        public PlaceholderBox(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    private static final class PresentationOrder {
        /**
         * Result of presentationOrder: size in EMU, slide parts in sldIdLst order, and the
         * document default text levels or null.
         */
        final float width;
        final float height;
        final List<String> slideParts;
        final Level[] defaultTextStyle;

        PresentationOrder(float width, float height, List<String> slideParts,
                          Level[] defaultTextStyle) {
            this.width = width;
            this.height = height;
            this.slideParts = slideParts;
            this.defaultTextStyle = defaultTextStyle;
        }
    }

    private static final class MutableAnimationEffect {
        /**
         * Accumulates one target's effect while a sequence is scanned; durationMs starts at 0 and
         * freeze gives the immutable AnimationEffect.
         */
        final int targetShapeId;
        String filter = "appear";
        long durationMs;
        boolean reveal;
        boolean entrance;

        MutableAnimationEffect(int targetShapeId) { this.targetShapeId = targetShapeId; }

        AnimationEffect freeze() {
            return new AnimationEffect(targetShapeId, filter, durationMs, reveal, entrance);
        }
    }

    private static final class ParseBudget {
        /**
         * Package-wide counters for one load; each accept method throws once its running total
         * passes the cap.
         */
        int xmlNodes;
        int xmlTextChars;
        int shapes;
        int relationships;
        int animations;

        void acceptXmlNode() throws XmlPullParserException {
            if (++xmlNodes > MAX_GLOBAL_XML_NODES) {
                throw new XmlPullParserException("PPTX exceeds global XML node limit");
            }
        }

        void acceptXmlText(int count) throws XmlPullParserException {
            xmlTextChars += count;
            if (xmlTextChars > MAX_GLOBAL_XML_TEXT_CHARS) {
                throw new XmlPullParserException("PPTX exceeds global XML text limit");
            }
        }

        void acceptRelationship() throws IOException {
            if (++relationships > MAX_TOTAL_RELATIONSHIPS) {
                throw new IOException("PPTX exceeds relationship limit");
            }
        }

        void acceptSlide(Slide slide) throws IOException {
            // Each trigger counts as one plus its effects, and each media command as one. Example:
            // two triggers of three effects and one media command add 9.
            shapes += slide.shapes.size();
            animations += slide.mediaCommands.size();
            for (AnimationTrigger trigger : slide.animationTriggers) {
                animations += trigger.effects.size() + 1;
            }
            if (shapes > MAX_TOTAL_SHAPES) {
                throw new IOException("PPTX exceeds shape limit");
            }
            if (animations > MAX_TOTAL_ANIMATIONS) {
                throw new IOException("PPTX exceeds animation limit");
            }
        }
    }

    private static final class XmlElement {
        /**
         * Minimal tree node: local name, namespace URI or empty, attributes, children in document
         * order, and the text directly inside it.
         */
        final String name;
        final String namespace;
        final Map<String, String> attributes = new HashMap<>();
        final List<XmlElement> children = new ArrayList<>();
        final StringBuilder directText = new StringBuilder();

        XmlElement(String name, String namespace) {
            this.name = name;
            this.namespace = namespace == null ? "" : namespace;
        }

        void putAttribute(String namespace, String name, String value) {
            // Every attribute is stored under namespace, NUL and name; one without a namespace is
            // also stored under its bare name.
            attributes.put(key(namespace, name), value);
            if (namespace == null || namespace.isEmpty()) attributes.put(name, value);
        }

        String attributeNs(String namespace, String name) {
            return attributes.get(key(namespace, name));
        }

        String attribute(String name, String fallback) {
            // A bare-name hit wins; otherwise any key ending in NUL plus the name matches, so a
            // namespaced attribute such as r:id is found by id. If several namespaces carry the
            // name, HashMap order decides.
            String value = attributes.get(name);
            if (value != null) return value;
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                if (entry.getKey().endsWith("\0" + name)) return entry.getValue();
            }
            return fallback;
        }

        private static String key(String namespace, String name) {
            return (namespace == null ? "" : namespace) + "\0" + name;
        }
    }
}
