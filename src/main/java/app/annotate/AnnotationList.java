package app.annotate;

import app.awt.ElementIterator;
import app.document.DocumentPanel;

/**
 * The annotations of a document, each kept under its id (as text) and in the order added. Keys
 * iterate in the order of the table's sorter.
 */
public class AnnotationList extends KeyedTable {

    private boolean complete = false;
    private DocumentPanel document = null;

    public AnnotationList(String documentKey) {
        super(documentKey);
    }

    /** Adds the annotation, or replaces the one with the same id. */
    public synchronized void add(Annotation annotation, DocumentPanel panel) {
        String key = "" + annotation.getId();
        Object old = get(key);
        if (old != null) {
            removeElement(old);
        }
        // the editor draws one annotation for each index (layer): one given none, or one taken, goes on top
        int top = 0;
        boolean taken = !annotation.hasIndex();
        for (int i = 0; i < size(); i++) {
            Annotation other = (Annotation) elementAt(i);
            top = Math.max(top, other.getIndex());
            taken |= other != annotation && other.getIndex() == annotation.getIndex();
        }
        if (taken) annotation.setIndex(top + 1);
        put(key, annotation);
        addElement(annotation);
    }

    public void addAnnotation(Annotation annotation, boolean notify, DocumentPanel panel) {
        add(annotation, panel);
        if (notify && panel != null) {
            panel.confirmChange();
        }
    }

    /** Removes the annotation; true when it was in the list. */
    public synchronized boolean remove(Annotation annotation) {
        if (annotation == null) {
            return false;
        }
        Object old = remove("" + annotation.getId());
        removeElement(annotation);
        return old != null;
    }

    /** Drops an annotation whose creation was not finished. */
    public void discard(Annotation annotation, EditContext context) {
        remove(annotation);
    }

    public void bind(DocumentPanel panel) {
        document = panel;
    }

    /** The annotation in the list with the same id as the one given. */
    public Annotation find(Annotation annotation) {
        return annotation == null ? null : (Annotation) get("" + annotation.getId());
    }

    /** The annotation with the name given (ANNOTINFO entries and the like). */
    public synchronized Annotation findAnnotation(String name) {
        for (ElementIterator it = keys(); it.hasNext();) {
            Annotation a = (Annotation) get(it.next());
            if (name.equalsIgnoreCase(a.getName())) {
                return a;
            }
        }
        return null;
    }

    /** An annotation can be selected when it may be edited and is not deleted. */
    public boolean canSelect(Annotation annotation, boolean includeLocked, AnnotationHost host) {
        return annotation != null && !annotation.isDeleted() && annotation.isSelectable()
                && (includeLocked || !annotation.isLocked());
    }

    public synchronized int countOnPage(int page) {
        int n = 0;
        for (int i = 0; i < size(); i++) {
            if (((Annotation) elementAt(i)).getPage(page) == page) {
                n++;
            }
        }
        return n;
    }

    /** True when an exclusive annotation of the layer already exists for the user. */
    public synchronized boolean isDuplicate(int layer, String user, boolean checkOwner) {
        for (int i = 0; i < size(); i++) {
            Annotation a = (Annotation) elementAt(i);
            if (a.excludesOthers() && a.getIndex() == layer && a.isOwnedBy(user, checkOwner)) {
                return true;
            }
        }
        return false;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public boolean isComplete() {
        return complete;
    }

    public synchronized void clear() {
        removeAll();
    }

    /** A list holding the same annotations. */
    public synchronized AnnotationList createCopy(DocumentPanel panel) {
        AnnotationList copy = new AnnotationList(getName());
        copy.restoreFrom(this, panel);
        return copy;
    }

    /** Adds every annotation of the other list. */
    public synchronized void restoreFrom(AnnotationList other, DocumentPanel panel) {
        for (int i = 0; i < other.size(); i++) {
            add((Annotation) other.elementAt(i), panel);
        }
        complete = other.complete;
    }
}
