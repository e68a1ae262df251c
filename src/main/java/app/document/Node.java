/*
 * Builds a tree of nodes, each holding a Payload (LeafNode, Resource or Wrapper) that supplies its
 * display name and value. Only the root, made by create, stores the document context, bundle key
 * and view; every other node reaches them by walking parent links. Children are added through the
 * add and copy methods, which all link them via attachChild, and removeChild notifies the view
 * before disposing the removed subtree. A payload value is a Size, a Key or null, and the static
 * loadImage turns a Size or Key into an image: a Key by reading and decoding the file resolved
 * from its label and path, a Size by rendering an image of that width and height.
 */
package app.document;

import java.awt.Color;
import java.awt.Image;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import app.awt.AwtUtil;
import app.awt.NodeView;
import app.awt.TreeNode;
import app.io.DocumentSource;
import app.io.FileStreamAdapter;
import ji.res.MessageResources;
import ji.res.jiRepository;

import valritor.logging.jiLogManager;

public class Node implements TreeNode {

    /**
     * Supplies the name and value for this node; it is null only when copyWith copies a node whose
     * payload is neither a Resource nor a Wrapper.
     */
    private Payload content;

    /**
     * Set by markExpanded; makes hasChildren report true even while the children list is empty.
     */
    private boolean expanded = false;
    private Node parent;
    private Vector children = new Vector();

    /**
     * This key, the context and the view are read only on the root: setup, bundleKey and getView
     * each walk parent links up to the node that has no parent.
     */
    private String key;

    private DocumentView context;
    
    private NodeView view;

    /**
     * A Key is resolved through jiRepository with its label and path, and the file is read whole
     * into a byte array of the reported length, decoded and waited on. A Size is rendered at its
     * width and height. Any other request, or a Key whose path does not resolve or cannot be
     * opened, yields null, and a decode failure is logged and also yields null.
     */
    public static final Image loadImage(Object request, DocumentView context, Color bg, String bundleKey) {
        Image res = null;

        if (request instanceof Key) {
            Key key = (Key)request;

            String fallBack = jiRepository.resolvePath(context, bundleKey, key.label, key.path, 1, false);

            if (fallBack != null && DocumentSource.canOpen(fallBack, bundleKey)) {
                DocumentSource source = null;

                try {
                    source = new DocumentSource(fallBack, false, false, 0, true, bundleKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                int length = 0;

                try {
                    // If getLength throws, length stays 0 and an empty array is read and decoded.
                    length = (int)source.getLength();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                byte[] payload = new byte[length];

                FileStreamAdapter parser = new FileStreamAdapter(source);

                try {
                    parser.read(payload);
                } catch (IOException ioe) {
                    jiLogManager.handleException(bundleKey, ioe);
                } finally {
                    // Close runs whether or not the read failed; a failure while closing is
                    // ignored.
                    try {
                        parser.close();
                    } catch (IOException ioe) {}
                }

                try {
                    res = jiRepository.decodeImage(context, bg, bundleKey, payload);
                    if (res != null) AwtUtil.waitForImage(context, res);
                } catch (Exception e) {
                    jiLogManager.handleException(bundleKey, e);
                    res = null;
                }
            }
        } else if (request instanceof Size) {
            Size flap = (Size)request;

            // Width and height are read through the static Size accessors; for a node made by
            // addFolder this renders 2 by 16.
            try {
                res = jiRepository.renderImage(
                    Size.getWidth(flap),
                    Size.getHeight(flap),
                    0,
                    15,
                    14,
                    context, null, null, bundleKey);
            } catch (Exception e) {
                jiLogManager.handleException(bundleKey, e);
            }
        }

        return res;
    }


    /**
     * The payload is a Resource in its not-loaded form, so its value is always a Key built from
     * indexLabel and indexPath.
     */
    private Node(String itemKey, Object itemValue, String indexLabel, String indexPath) {
        this.content = new Resource(itemValue, itemKey, indexLabel, indexPath);
    }


    private Node(Payload impl) {
        this.content = impl;
    }


    /**
     * Only the root holds the view, so every node reports its root's view.
     */
    public NodeView getView() {
        if (this.parent != null) return this.parent.getView();
        else return this.view;
    }

    public String getName() {
        String res = null;
        if (this.content!=null) res = this.content.getName();
        return res;
    }

    /**
     * The view is notified while the child is still intact, and the child's whole subtree is
     * disposed afterwards; a node that is not a child here is ignored.
     */
    public void removeChild(Node child) {
        if (children.contains(child)) {
            children.remove(child);
            this.getView().notifyRemoved(this, child);

            child.dispose();
        }

    }

    public Vector getChildren() {
        return children;
    }

    public int childCount() { return children.size(); }

    public String toString() { return this.getName(); }

    /**
     * The new node has no parent, so setup stores the context, bundle id and view on it directly,
     * making it a root.
     */
    public static final Node create(String name, Object valueHint, String itemLabel, String itemPath, DocumentView context, String bundleId, NodeView view) {
        Node parent = new Node(name, valueHint, itemLabel, itemPath);

        parent.setup(context, bundleId, view);

        return parent;
    }

    /**
     * Forwards to the parent until the root is reached, so these values are held only by the root.
     */
    private void setup(DocumentView context, String bundleId, NodeView wnd) {
        if (this.parent == null) {
            this.context = context;
            this.key = bundleId;

            this.view = wnd;
        } else {
            this.parent.setup(context, bundleId, wnd);
        }
    }


    private String bundleKey() {
        return this.parent != null ? this.parent.bundleKey() : this.key;
    }

    /**
     * Message 315 from the root's bundle gives the title, and the payload's value becomes a Size
     * of width 2 and height 16. The node is marked expanded, so it reports children while still
     * empty.
     */
    public Node addFolder() {
        String folderTitle = MessageResources.getMessage(315, bundleKey());
        LeafNode nodeContent = new LeafNode(folderTitle, 2, 16);
        Node n = new Node(nodeContent);

        n.markExpanded();
        attachChild(n);

        return n;
    }

    /**
     * Works like addFolder but uses message 1384 and a Size of 2 by 15, and it is not marked
     * expanded.
     */
    public Node addItem() {
        String itemTitle = MessageResources.getMessage(1384, bundleKey());
        LeafNode nodeContent = new LeafNode(itemTitle, 2, 15);
        Node n = new Node(nodeContent);

        attachChild(n);

        return n;
    }

    /**
     * Uses the given text as the title, with a Size of 2 by 17.
     */
    public Node addNamedFolder(String context) {
        LeafNode nodeContent = new LeafNode(context, 2, 17);
        Node n = new Node(nodeContent);

        n.markExpanded();
        attachChild(n);

        return n;
    }

    /**
     * Every add and copy method links through here, so each added child can reach the root through
     * bundleKey and getView.
     */
    private void attachChild(Node n) {
        n.parent = this;
        children.add(n);
    }

    public Node addWrapper(DocumentEntry content) {
        Wrapper wrapper = new Wrapper(content);
        Node n = new Node(wrapper);

        attachChild(n);

        return n;
    }

    /**
     * The copy keeps a Resource's source, label and path, or a Wrapper's origin, and takes the new
     * name, imageIndex as kind and anchoredIndex as the cached flag. Because the copy is in its
     * loaded or shared form, its value is a Key only when anchoredIndex is true, and otherwise its
     * name gets two leading spaces. A LeafNode payload matches neither branch, so the child gets
     * null content.
     */
    public Node copyWith(String Name, Object ValueHint, String itemPath, String itemLabel, int imageIndex, boolean anchoredIndex) {
        Node n = null;

        Payload src = (Payload)this.getContent();
        Payload retval = null;

        if (src instanceof Resource) {
            Resource src0 = (Resource)src;

            retval = new Resource(
                Resource.readSource(src0), imageIndex,
                Name,
                null,
                Resource.readLabel(src0), Resource.readPath(src0),
                anchoredIndex
            );
        } else if (src instanceof Wrapper) {
            Wrapper src0 = (Wrapper)src;

            retval = new Wrapper(
                Wrapper.readOrigin(src0),
                Name, 
                imageIndex,
                anchoredIndex
            );
        }

        n = new Node(retval);
        n.markExpanded();
        
        attachChild(n);

        return n;
    }

    public void markExpanded() {
        this.expanded = true;
    }

    public boolean hasChildren() {
        return (children.size() > 0 || this.expanded);
    }

    public Object getContent() {
        return this.content;
    }

    public final Object getValue() {
        Object retval = null;

        if (this.content != null) {
            retval = this.content.getValue();
        }

        return retval;
    }

    /**
     * Disposes each descendant depth first, then clears and drops the children list and drops the
     * parent, context and key references; children is left null afterwards.
     */
    public void dispose() {
        if (this.children != null) {
            Enumeration elems = this.children.elements();

            while (elems.hasMoreElements()) {
                Node r = (Node)elems.nextElement();
                r.dispose();
            }

            this.children.clear();
        }

        this.children = null;
        this.parent = null;
        this.context = null;
        this.key = null;
    }

    /**
     * Identifies a resource by label and path. Equality and hash ignore the owner, so Keys from
     * different nodes that have the same label and path are equal.
     */
    private class Key {
        public String label;
        public String path;

        private final Node owner = Node.this;


        public int hashCode() {
            final int PRIME = 31;
                        
            int result = 1;
                        
            // With both fields null the hash is 31*(31*1+0)+0 = 961.
            result = PRIME * result + ((path == null) ? 0 : path.hashCode());
                        
            result = PRIME * result + ((label == null) ? 0 : label.hashCode());
                        
            return result;
        }


        public boolean equals(Object testee) {
                        
            if (this == testee) return true;
            
            if (testee == null) return false;
            
            // Compares exact runtime classes, so only another Key can be equal.
            if (getClass() != testee.getClass()) return false;

            final Key other = (Key) testee;
            
            if (path == null) {
                if (other.path != null) return false;
            } else if (!path.equals(other.path)) return false;
            
            if (label==null) {
                if (other.label!=null) return false;
            } else if (!label.equals(other.label)) return false;
            
            return true;
        }


    }

    /**
     * A width and height pair, used as a LeafNode's value and as a render request in loadImage,
     * and compared together with its owning Node.
     */
    public class Size {
        private int width;
        private int height;

        private final Node owner = Node.this;


        public int hashCode() {
            final int PRIME = 31;
                        
            int result = 1;
                        
            // Node defines no hashCode or equals here, so the owner part is identity based and two
            // Sizes match only when they belong to the same Node.
            result = PRIME * result + getOwner().hashCode();
                        
            result = PRIME * result + height;
                        
            result = PRIME * result + width;
                        
            return result;
        }


        public boolean equals(Object testee) {
                        
            if (this == testee) return true;
            
            if (testee == null) return false;
            
            if (getClass() != testee.getClass()) return false;

            final Size other = (Size) testee;
            
            if (!getOwner().equals(other.getOwner())) return false;
            
            if (height!=other.height) return false;
            
            if (width!=other.width) return false;
            
            return true;
        }


        private Node getOwner() {
                        
            return this.owner;
        }

        

        /**
         * Assigns the width and returns the value assigned.
         */
        static int setWidth(Size arg, int resetWidth) {
            return arg.width = resetWidth;
        }

        static int setHeight(Size arg, int resetHeight) {
            return arg.height = resetHeight;
        }

        static int getWidth(Size arg) {
            return arg.width;
        }

        static int getHeight(Size arg) {
            return arg.height;
        }

    }

    /**
     * Shared contract for LeafNode, Resource and Wrapper; the value is a Size for LeafNode and a
     * Key or null for the other two.
     */
    interface Payload {
        public Object getSource();
        public String getName();
        public Object getValue();
        public int getKind();
    }

    class LeafNode implements Payload
    {
        private String name;
        private int kind;
        private int flags;

        private Size size = null;

        private final Node owner = Node.this;

        


        /**
         * The second and third arguments become the value Size's width and height; they do not
         * affect what getKind reports.
         */
        public LeafNode(String arg, int empty, int padding) {
            super();
                        
            this.name = arg;
            this.kind = empty;
            this.flags = padding;
        }

        /**
         * Creates the Size on the first call and returns that same instance on every later call.
         */
        public Object getValue() {
            if (size==null) {
                size = owner.new Size();

                Size.setWidth(size, this.kind);
                Size.setHeight(size, this.flags);
            }

            return this.size;
        }
 
        public Object getSource() {
            return getName();
        }
 
        public String getName() {
            return this.name;
        }
 
        /**
         * Always returns 1, independent of the stored kind.
         */
        public int getKind() {
            return 1;
        }
    }


    /**
     * Node content backed by a source object; the first constructor leaves it not loaded, and the
     * second marks it loaded with an explicit kind and cached flag.
     */
    class Resource implements Payload
    {

        private Object source;

        private boolean isLoaded = false;
        private int kind;
        private String name;

        private boolean isCached;

        private String label;
        private String path;

        private Key key = null;

        private final Node owner = Node.this;




        @SuppressWarnings("unused")
        Resource(Object source, String name, String label, String path)
        {
            super();

            this.source = source;
            this.name = name;
            this.label = label;
            this.path = path;
        }

        @SuppressWarnings("unused")
        Resource(Object source, int kind, String name, String label, String keyLabel, String keyPath, boolean anchoredIndex)
        {
            // The label and path used later for the Key come from keyLabel and keyPath.
            this(source, name, keyLabel, keyPath);

            this.kind = kind;
            this.isLoaded = true;

            this.isCached = anchoredIndex;
        }


        /**
         * The Key is built lazily and kept: always for an unloaded resource, and for a loaded one
         * only when it is cached. A loaded, uncached resource returns null on every call because
         * key stays null.
         */
        public Object getValue()
        {
            if (this.key==null)
            {
                if (!this.isLoaded)
                {
                    this.key = owner.new Key();
                    this.key.label = this.label;
                    this.key.path = this.path;
                }
                else 
                {
                    if (this.isCached)
                    {
                        this.key = owner.new Key();
                        this.key.label = this.label;
                        this.key.path = this.path;

                    }
                }
            }

            return this.key;
        }

        public Object getSource() {
            return this.source;
        }

        public String getName()
        {
            // Uncached entries get two leading spaces, so the name "a" shows as "  a". The first
            // constructor never sets isCached, so names from it are always indented.
            return !this.isCached ? "  " + this.name : this.name;
        }

        public int getKind()
        {
            return this.kind;
        }

        static Object readSource(Resource arg) {
            return arg.source;
        }

        static String readLabel(Resource arg) {
            return arg.label;
        }

        static String readPath(Resource arg) {
            return arg.path;
        }
    }



    /**
     * Node content over a DocumentEntry. The one-argument constructor makes a non-shared wrapper
     * named by the entry's default name, and the four-argument one makes a shared wrapper with its
     * own label, kind and cached flag.
     */
    class Wrapper implements Payload {
        private DocumentEntry origin;

        private boolean shared = false;

        private int kind;
        private String label;

        private boolean cached;

        private Key key = null;

        private final Node owner = Node.this;

        


        @SuppressWarnings("unused")
        private Wrapper(DocumentEntry src)
        {
            super();

            this.origin = src;
            // A plain wrapper reports kind 1 unless the longer constructor overrides it.
            this.kind = 1;
        }


        @SuppressWarnings("unused")
        private Wrapper(DocumentEntry src, String label, int kind, boolean cached)
        {
            this(src);

            this.kind = kind;
            this.label = label;

            this.shared = true;

            this.cached = cached;
        }


        /**
         * Mirrors Resource.getValue. The Key copies the entry's label and path when it is first
         * created and is then reused, while a shared, uncached wrapper returns null each time.
         */
        public Object getValue() {
            if (this.key != null) return this.key;

            if (!this.shared)
            {
                this.key = owner.new Key();
                this.key.label = this.origin.label;
                this.key.path = this.origin.path;

                return this.key;
            }
            else 
            {
                if (this.cached) 
                {
                    this.key = owner.new Key();
                    this.key.label = this.origin.label;
                    this.key.path = this.origin.path;

                    return this.key;
                }
            }

            return null;
        }

        public Object getSource() {
            return this.origin.getSourceName();
        }

        /**
         * Shared wrappers show their own label, indented by two spaces unless cached; plain
         * wrappers show the entry's default name.
         */
        public String getName()
        {
            if (shared)
            {
                return !this.cached ? "  " + this.label : this.label;
            }

            return this.origin.defaultName;
        }

        public int getKind()
        {
            return this.kind;
        }

        static DocumentEntry readOrigin(Wrapper arg) {
            return arg.origin;
        }
    }
}
