/*
 * Walks the input res folders in argument order, and inside each in sorted directory and file
 * order, so "first" means the earliest argument, then the alphabetically earliest file. Files
 * outside values* directories are copied straight to OUT unless a file with the same relative path
 * was copied already. Elements of values* files are imported into one in-memory resources document
 * per directory name, filtered through the shared seen and definedAttrs sets. Every document is
 * written as that directory's values.xml only after all inputs are read, and the static helpers
 * serve the declare-styleable handling.
 */
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Merges several res/ folders into one that Debian's aapt can read: the first definition of a
 * value or file wins, each attr is defined once, same-named declare-styleables are unioned and
 * the id shorthand is written out. Usage: java MergeRes.java OUT RES...
 */
public class MergeRes {
    public static void main(String[] args) throws Exception {
        // args[0] is the output folder; every later argument is a res folder to read.
        File out = new File(args[0]);
        // seen holds both copied file paths and dir/type/name keys of value resources;
        // definedAttrs is keyed by attr name alone, so an attr is defined once across all
        // qualifier directories.
        Set<String> seen = new HashSet<>(), definedAttrs = new HashSet<>();
        // A TreeMap keeps the values directories sorted by name, so the output files are written
        // in a stable order.
        Map<String, Document> values = new TreeMap<>();
        // Keyed by "dir/name", it holds the first declare-styleable of each name per directory;
        // later ones are merged into it.
        Map<String, Element> styleables = new HashMap<>();
        var factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        var builder = factory.newDocumentBuilder();
        for (int i = 1; i < args.length; i++) {
            File[] dirs = new File(args[i]).listFiles();
            // A missing or unreadable input folder makes listFiles return null and is skipped.
            if (dirs == null) continue;
            // Sorting makes the result independent of the file system's listing order, which would
            // otherwise decide the winner between files of one input.
            Arrays.sort(dirs);
            for (File dir : dirs) {
                File[] files = dir.listFiles();
                Arrays.sort(files);
                for (File f : files) {
                    // Everything outside values, values-xx and the like is a file resource, copied
                    // as is; a later file with the same relative path, e.g. drawable/icon.png from
                    // the second input, is dropped.
                    if (!dir.getName().startsWith("values")) {
                        File target = new File(out, dir.getName() + "/" + f.getName());
                        if (seen.add(target.getPath())) {
                            target.getParentFile().mkdirs();
                            // REPLACE_EXISTING overwrites a file left in OUT by an earlier run,
                            // since seen only covers this run.
                            Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                        continue;
                    }
                    // The output document for a values directory is created with an empty
                    // resources root the first time that directory name appears in any input.
                    Document merged = values.computeIfAbsent(dir.getName(), k -> {
                        Document d = builder.newDocument();
                        d.appendChild(d.createElement("resources"));
                        return d;
                    });
                    // Only the root's direct children are taken; text, comments and other
                    // non-element nodes are skipped below.
                    NodeList items = builder.parse(f).getDocumentElement().getChildNodes();
                    for (int n = 0; n < items.getLength(); n++) {
                        if (!(items.item(n) instanceof Element)) continue;
                        // importNode deep-copies the element into the merged document so it can be
                        // appended there.
                        Element e = (Element) merged.importNode(items.item(n), true);
                        String tag = e.getTagName(), name = e.getAttribute("name");
                        // The shorthand <id name="x"/> becomes <item type="id" name="x"/> with
                        // only those two attributes, so its key below becomes dir/id/x.
                        if (tag.equals("id")) {
                            e = merged.createElement("item");
                            e.setAttribute("type", "id");
                            e.setAttribute("name", name);
                            tag = "item";
                        }
                        if (tag.equals("attr")) {
                            // Only an attr with a format or child elements counts as a definition;
                            // bare references and any repeat of an already defined name, in any
                            // directory, are dropped.
                            if (!isDefinition(e) || !definedAttrs.add(name)) continue;
                        } else if (tag.equals("declare-styleable")) {
                            // Attrs inside the styleable are reduced first, so one whose name was
                            // already defined elsewhere stays only as a reference.
                            reduceAttrs(e, definedAttrs);
                            Element known = styleables.get(dir.getName() + "/" + name);
                            // A same-named styleable in the same directory has its new attrs
                            // appended to the first one instead of being added again.
                            if (known != null) {
                                union(known, e);
                                continue;
                            }
                            styleables.put(dir.getName() + "/" + name, e);
                        } else if (!Set.of("public", "java-symbol", "eat-comment", "macro", "overlayable").contains(tag)) {
                            // <item type="string" name="a"> gets the key dir/string/a, the same as
                            // <string name="a">, so whichever comes first wins.
                            String type = tag.equals("item") ? e.getAttribute("type") : tag;
                            if (!seen.add(dir.getName() + "/" + type + "/" + name)) continue;
                        } else {
                            continue;
                        }
                        merged.getDocumentElement().appendChild(e);
                    }
                }
            }
        }
        // One transformer writes every values.xml, with the encoding set explicitly to utf-8.
        var transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        for (var entry : values.entrySet()) {
            // Each directory's merged values go into a single values.xml, e.g.
            // OUT/values-de/values.xml.
            File target = new File(out, entry.getKey() + "/values.xml");
            target.getParentFile().mkdirs();
            transformer.transform(new DOMSource(entry.getValue()), new StreamResult(target));
        }
    }

    /**
     * An attr defines something when it has a format attribute or any descendant element such as
     * enum or flag; otherwise it only refers to an attr defined elsewhere.
     */
    static boolean isDefinition(Element attr) {
        return attr.hasAttribute("format") || attr.getElementsByTagName("*").getLength() > 0;
    }

    /** Keeps a styleable's first definition of each attr and turns later ones into references. */
    static void reduceAttrs(Element styleable, Set<String> definedAttrs) {
        for (Element attr : children(styleable)) {
            String name = attr.getAttribute("name");
            // Names with the android: prefix are kept as they are; for others, the first
            // definition seen anywhere is recorded in definedAttrs and kept whole.
            if (name.startsWith("android:") || !isDefinition(attr) || definedAttrs.add(name)) continue;
            while (attr.hasChildNodes()) attr.removeChild(attr.getFirstChild());
            // Stripping the children and format leaves a plain reference, which isDefinition then
            // reports as false.
            attr.removeAttribute("format");
        }
    }

    /**
     * Appends each attr of from whose name into does not have yet; appendChild moves the node out
     * of from, which the caller then drops.
     */
    static void union(Element into, Element from) {
        Set<String> names = new HashSet<>();
        for (Element attr : children(into)) names.add(attr.getAttribute("name"));
        // Looping over the list from children rather than the live sibling chain keeps the loop
        // valid while appendChild moves nodes out of from.
        for (Element attr : children(from)) {
            if (!names.contains(attr.getAttribute("name"))) into.appendChild(attr);
        }
    }

    /**
     * The list is a snapshot of the direct element children, so callers can change the DOM while
     * looping over it.
     */
    static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) list.add((Element) n);
        }
        return list;
    }
}
