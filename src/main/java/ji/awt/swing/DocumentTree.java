/*
 * Shows a tree of AnchorState items in Swing, mirroring each item's children as
 * DefaultMutableTreeNode nodes that nodeMap looks up by item. Selection goes through a guarded
 * selection model that ignores plain set calls, so a selection lands only through selectPath or
 * while an arrow key is held. A single mouse press marks the node for highlighting and schedules a
 * delayed selection, which a worker started by setVisible(true) applies on the event thread.
 * Listeners hear of selections from valueChanged (held back during arrow navigation and sent on
 * key release), of double clicks from mousePressed, and of expansions on new daemon threads.
 * updateItem and removeChild need nodes that setRootItem or syncChildren have registered, and
 * release ends the tree's use.
 */
package ji.awt.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import app.awt.AnchorState;
import app.awt.TreeView;
import app.io.DataSource;
import app.awt.TreeListener;
import app.awt.RowListener;
import app.awt.NamedThread;
import app.awt.ScrollView;
import app.document.DocumentPanel;
import app.util.AppUtil;

import valritor.logging.jiLogManager;
import valritor.util.StartupUtil;

public class DocumentTree extends JTree implements TreeView,
		MouseListener, TreeSelectionListener {
	
	/**
	 * Names the worker and expansion threads, and is the key passed to logging and to
	 * AppUtil.isSecondFlag, which can end the worker loop.
	 */
	private String logName;

	
	private TreeCellRenderer cellRenderer = new NodeRenderer();
	private TreeExpansionListener expansionListener = new ExpansionForwarder();
	private TreeWillExpandListener willExpandListener = new CollapseGuard();
	private KeyListener keyListener = new KeyNavigator(this);
	/**
	 * Starts disabled, so after the constructor installs it, setSelectionPath calls on the tree
	 * change nothing unless selectPath or KeyNavigator has enabled it.
	 */
	private GuardedSelectionModel selectionModel = new GuardedSelectionModel();
	Vector listeners = new Vector();

	/**
	 * Worker that runs selectionDelay; setVisible(true) creates it when none exists or the last
	 * one has ended.
	 */
	private NamedThread refreshThread = null;
	/**
	 * Shared by mousePressed, which schedules on the event thread, and the worker thread; its
	 * state is guarded by its own monitor.
	 */
	private PendingSelector selectionDelay = new PendingSelector();

	private ItemTreeModel model;
	/**
	 * Maps each registered item to its node. Only setRootItem and syncChildren add entries, and
	 * removeChild drops the removed child's entry.
	 */
	private Hashtable nodeMap = new Hashtable();
	private AnchorState currentItem;
	private DataSource dataSource;
	/**
	 * Icon key to Icon, filled lazily by the renderer; keys whose image is null are not stored, so
	 * they are looked up again on each paint.
	 */
	private Hashtable iconCache = new Hashtable();
	private Hashtable auxCache = new Hashtable();
	/**
	 * False while an up or down arrow is held, so valueChanged stays silent and keyReleased sends
	 * one notification for where navigation stopped.
	 */
	private boolean notifyListeners = true;
	
	/**
	 * Holds the node hit by the latest single press until its delayed selection is applied; the
	 * renderer paints that node as selected meanwhile.
	 */
	private SelectedNodeHolder selectedNodeHolder = new SelectedNodeHolder();

	/**
	 * Callers register the returned node in nodeMap themselves when it must be found again.
	 */
	private DefaultMutableTreeNode createNode(AnchorState item) {
		return new DefaultMutableTreeNode(item);
	}

	public DocumentTree(DocumentPanel dp, String logName) {
		
		
		this.logName = logName;
		
		// The first root carries a null user object, so isLeaf treats it as a leaf and addRow sees
		// the tree as empty until a first row arrives.
		model = new ItemTreeModel(createNode(null));
		model.forceNonLeaf = true; // so that leaf node with children still
									// fires expand events
		setModel(model);
		addMouseListener(this);
		addTreeSelectionListener(this);
		setSelectionModel(selectionModel);
		addKeyListener(keyListener);
		addTreeExpansionListener(expansionListener);
		addTreeWillExpandListener(willExpandListener);
		setCellRenderer(cellRenderer);
	}

	/**
	 * With the root gone, the next addRow makes its row the new root item.
	 */
	public void clear() {
		nodeMap.clear();
		model.setRoot(null);
	}

	public Component asComponent() {
		return this;
	}

	public boolean isActive() {
		return true;
	}

	/**
	 * Remove specified child node and select the node preceding it (if any).
	 */
	public void removeChild(AnchorState parent, AnchorState child) {
		// Both items must be registered; the move of the selection and the removal happen only
		// when the child's node really sits under the parent's node.
		DefaultMutableTreeNode parentNode = findNode(parent);
		DefaultMutableTreeNode childNode = findNode(child);

		// Tree node could have changed parents, so verify actual parent node is
		// as requested.

		if (childNode.getParent().equals(parentNode)) {
			TreePath path = getSelectionPath();
			DefaultMutableTreeNode selectedNode = (path != null) ? (DefaultMutableTreeNode) path
					.getLastPathComponent()
					: null;

			// The selection is moved before the node is detached, so it never points into a
			// removed subtree. With children A, B, C and B selected, A gets selected; with A
			// selected, the parent does. selectPath gets past the guarded model.
			if (selectedNode != null && selectedNode.equals(childNode)) {
				// Selected child is going away, so select previous sibling, or
				// if nonesuch, parent.
				DefaultMutableTreeNode nodeToSelect = (DefaultMutableTreeNode) parentNode
						.getChildBefore(childNode);
				if (nodeToSelect == null)
					nodeToSelect = parentNode;
				selectPath(new TreePath(model.getPathToRoot(nodeToSelect)));
			}
			model.removeNodeFromParent(childNode);
			nodeMap.remove(child);
		}
	}

	/**
	 * Update all children of supplied parent.
	 */
	public void updateItem(AnchorState parent) {
		DefaultMutableTreeNode parentNode = findNode(parent);

		// The selected item is passed on to syncChildren as its preserveItem argument.
		AnchorState selectedItem = null;
		TreePath path = getSelectionPath();
		if (path != null) {
			DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) path
					.getLastPathComponent();
			if (selectedNode != null)
				selectedItem = (AnchorState) selectedNode.getUserObject();
		}

		// Only a real change refreshes the view; ItemTreeModel's override re-selects the saved
		// path after the refresh.
		if (syncChildren(parent, selectedItem)) {
			model.nodeStructureChanged(parentNode);
		}
	}

	/**
	 * Ensure that all children of supplied parent item have corresponding
	 * tree nodes, and remove nodes whose items are no longer children.
	 * 
	 * @return true if any children added or removed
	 */
	private final boolean syncChildren(AnchorState parent,
			AnchorState preserveItem) {
		boolean changed = false;
		// New nodes are appended, so existing nodes keep their places rather than following the
		// item order. Nodes [A, B] with children [C, A] become [A, B, C] after the add loop and
		// [A, C] after the remove loop.
		Vector children = parent.getChildren();
		DefaultMutableTreeNode parentNode = findNode(parent);
		Enumeration e = children.elements();
		AnchorState aux = null;
		Vector addedItems = new Vector();
		Hashtable parentByItems = new Hashtable();
		while (e.hasMoreElements()) {
			AnchorState child = (AnchorState) e.nextElement();
			DefaultMutableTreeNode childNode = null;
			int count = parentNode.getChildCount();
			// Matching is by identity against the user object, scanning every current child node
			// for each item.
			for (int i = 0; i < count; ++i) {
				DefaultMutableTreeNode existing = (DefaultMutableTreeNode) parentNode
						.getChildAt(i);
				if (existing.getUserObject() == child) {
					childNode = existing;
					break;
				}
			}
			// if no node correspond to item, create new node corresponding to
			// child and append it to the parent
			if (childNode == null) {
				childNode = createNode(child);
				nodeMap.put(child, childNode);
				parentNode.add(childNode);
				changed = true;
			}
			// Recurses only into items that report children; once changed is true it stays true.
			if (child.hasChildren()) {
				boolean childChanged = syncChildren(child, preserveItem);
				if (!changed)
					changed = childChanged;
			}
			addedItems.add(child);
		}
		// remove nodes which are not in the item.
		for (int i = parentNode.getChildCount() - 1; i >= 0; --i) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) parentNode
					.getChildAt(i);
			if (!addedItems.contains(child.getUserObject())) {
				// Goes through removeChild so a removed child that was selected hands the
				// selection to its previous sibling or parent.
				removeChild(parent, (AnchorState) child.getUserObject());
				changed = true;
			}
		}
		return changed;
	}

	// Selects the path even while the guarded selection model is disabled.
	private void selectPath(TreePath path) {
		boolean wasEnabled = selectionModel.enabled;
		selectionModel.enabled = true;
		try {
			setSelectionPath(path);
		} finally {
			// Restores the previous flag even if the selection throws, so an arrow-key navigation
			// that had enabled the model stays enabled.
			selectionModel.enabled = wasEnabled;
		}
	}

	public void release() {
		// The worker ends at its next loop check.
		selectionDelay.setStopped(true);
		if (model != null) {
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) model
					.getRoot();
			if (root != null) {
				AnchorState rootident = (AnchorState) (root.getUserObject());
				if (rootident != null) {
					// Only the root item is disposed here.
					rootident.dispose();
				}
			}
			if (model != null)
				model.setRoot(null);
		}
		// From here nodeMap is null, so methods that look nodes up cannot be used; release has to
		// be the last call.
		nodeMap = null;
		currentItem = null;
		dataSource = null;
		if (iconCache != null) {
			iconCache.clear();
			iconCache = null;
		}
		if (auxCache != null) {
			auxCache.clear();
			auxCache = null;
		}
	}

	public void setRootItem(AnchorState root) {
		DefaultMutableTreeNode node = createNode(root);

		// Retain original AnchorState
		nodeMap.put(root, node);

		if (root.hasChildren()) {
			updateItem(root);
		}
		model.setRoot(node);
		TreePath path = new TreePath(node);
		// Selecting the root fires valueChanged, which reports the root item to listeners unless
		// notifications are off.
		selectPath(path);
	}

	public int getMaxHeight() {
		return getMaximumSize().height;
	}

	/**
	 * The members of a row view: the first row added becomes the root item and later rows its
	 * children.
	 */
	public void addRow(AnchorState row) {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
		// Null root follows clear; a null user object is the placeholder root from the
		// constructor.
		if (root == null || root.getUserObject() == null) {
			setRootItem(row);
		} else {
			AnchorState rootItem = (AnchorState) root.getUserObject();
			// The row becomes a child of the root item, then the whole tree under the root is
			// synced again.
			rootItem.addChild(row);
			updateItem(rootItem);
		}
	}

	public void addRow(AnchorState row, AnchorState followRow) {
		addRow(row);
	}

	public void removeRow(AnchorState row) {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
		// Only direct children of the root item are removed this way.
		if (root != null && root.getUserObject() != null) {
			removeChild((AnchorState) root.getUserObject(), row);
		}
	}

	public void dispose() {
		release();
	}

	/** The height of the tree, which its scroll wrapper compares with the space it has. */
	public int getSelectedRow() {
		return getPreferredSize().height;
	}

	public void suspendLayout() {
	}

	public void resumeLayout() {
		revalidate();
	}

	/** Selects the row's item. */
	public void onRowClicked(AnchorState row) {
		DefaultMutableTreeNode node = findNode(row);
		// Items without a registered node are ignored.
		if (node != null) {
			selectPath(new TreePath(model.getPathToRoot(node)));
		}
	}

	/** The row listener is told of the items selected and double clicked. */
	public void addRowListener(final RowListener listener) {
		addListener(new TreeListener() {
			public void onItemSelected(AnchorState item) { listener.onRowClicked(item); }
			public void onItemDoubleClicked(AnchorState item) { listener.onRowDoubleClicked(item); }
			public void onItemExpanding(AnchorState item) {}
			public void onItemExpanded(AnchorState item) { listener.onRowsChanged(item); }
			public void onItemCollapsing(AnchorState item) {}
			public void onItemCollapsed(AnchorState item) { listener.onRowsChanged(item); }
		});
	}

	public void onActivate() {
	}

	public void onDeactivate() {
	}

	public void addListener(TreeListener listener) {
		// Duplicates by equals are ignored, so a listener added twice is told once.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	// Listen for node selections or expansions


	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}


	public void setToggleClickCount(int clickCount) {
		super.setToggleClickCount(clickCount);
	}

	// Prepare to commit ourselves to impending selection
	public void mousePressed(MouseEvent e) {
		
		
		// A double click notifies listeners at once for the node under the pointer and schedules
		// no selection.
		if (e.getClickCount() > 1) { // notify listeners of double-click
			if (listeners != null) {
				// Find selected node and notify listener.
				TreePath path = getPathForLocation(e.getX(), e.getY());

				if (path != null) {
					DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) path
							.getLastPathComponent();
					AnchorState item = (AnchorState) treeNode.getUserObject();
					Enumeration eList = listeners.elements();
					while (eList.hasMoreElements()) {
						((TreeListener) eList.nextElement())
								.onItemDoubleClicked(item);
					}
				}
			}
		} else {
			// A single press does not select. It marks the node for the renderer and sets a
			// deadline of event time plus AppUtil.getTimeout(); a press at 1000 ms with a 500 ms
			// timeout fires on the worker's first check after 1500 ms. A newer press replaces an
			// older one not yet fired.
			TreePath path = getPathForLocation(e.getX(), e.getY());
			if (path != null) {
				selectedNodeHolder
						.setNode((TreeNode) path.getLastPathComponent());
				selectionDelay.schedule(e.getWhen() + AppUtil.getTimeout(), path);
				// Repaints so the mark shows before the delayed selection lands.
				repaint();
			}
		}
	}


	public void mouseReleased(MouseEvent e) {
	}

	// Post performed-selection event to selection listeners
	public void valueChanged(TreeSelectionEvent evt) {
		if (listeners != null) {
			// Find selected node and notify listener.
			TreePath path = evt.getPath();
			if (path != null) {
				DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) path
						.getLastPathComponent();
				AnchorState item = (AnchorState) treeNode.getUserObject();
				// Nodes with no item, such as the placeholder root, produce no notification.
				if (item != null) {
					// Clear the pending node when the selection moves away from it.
					TreePath oldLeadSelectionPath = evt.getOldLeadSelectionPath();
					if(null!=oldLeadSelectionPath)
					{
						TreeNode oldtreeNode =  (TreeNode )oldLeadSelectionPath.getLastPathComponent();
						if(null!=oldtreeNode)
						{
							if(!oldtreeNode.equals(item))
							{
								if(oldtreeNode.equals(SelectedNodeHolder.getNode(selectedNodeHolder)))
								{
									selectedNodeHolder.clearNode();
								}
							}
						}
					}

					// Off during arrow-key navigation; keyReleased then sends the one notification
					// for the final row.
					if (notifyListeners) {
						Enumeration e = listeners.elements();
						while (e.hasMoreElements()) {
							((TreeListener) e.nextElement()).onItemSelected(item);
						}
					}
				}
			}
		}
	}

	public void setVisible(boolean visible) {
		if (visible) {
			selectionDelay.setStopped(false);
			// An ended worker is replaced; one still running after a quick hide and show is
			// reused.
			if (refreshThread == null || !refreshThread.isAlive()) {
				refreshThread = new NamedThread(logName, selectionDelay);
				refreshThread.start();
			}
		} else {
			// The worker ends at its next loop check; the reference is kept so a show before then
			// reuses the still running thread.
			selectionDelay.setStopped(true);
		}
		super.setVisible(visible);
	}

	public void makeVisible(int row) {
	}

	public int getRows() {
		return getRowCount();
	}

	public Rectangle getRowRectangle(int row) {
		return getRowBounds(row);
	}

	public void updateUI() {
		super.updateUI();
	}


	/**
	 * Performs a scheduled selection once its deadline has passed.
	 */
	class PendingSelector implements Runnable {
		/**
		 * Absolute time in milliseconds; 0 means nothing is pending. Guarded by this object's
		 * monitor, as is pendingPath.
		 */
		private long deadline;

		private TreePath pendingPath;

		/**
		 * Read and written only in synchronized methods, so the worker sees a stop set from the
		 * event thread.
		 */
		private boolean stopped = false;

		private final DocumentTree owner;

		PendingSelector() {
			owner = DocumentTree.this;
		}

		public void run() {
			// The loop ends when stopped or when AppUtil.isSecondFlag reports true for this tree's
			// log name.
			while (!isStopped()
					&& (AppUtil.isSecondFlag(getLogName(owner)) == false)) {
				try {
					synchronized (this) {
						// Fires only once the deadline has passed, and only the latest scheduled
						// path.
						if (deadline > 0 && deadline != 0
								&& deadline < System.currentTimeMillis()) {
							try {
								// The selection is applied on the event thread.
								final TreePath path = pendingPath;
								// Swing state is changed on the event thread. The path is copied
								// to a final local because pendingPath is cleared in the finally
								// block before the posted task runs.
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										selectPath(owner, path);
									}
								});
							} finally {
								deadline = 0;

								// The mark is cleared only if it still names the node being
								// selected, so the renderer falls back to the real selection.
								if (getSelectedHolder(owner) != null
										&& getSelectedHolder(owner).isNode(
												(TreeNode) pendingPath
														.getLastPathComponent())) {
									getSelectedHolder(owner).clearNode();
								}
								pendingPath = null;
							}
						}
						try {
							// Waiting releases the monitor so schedule can run; its notifyAll ends
							// the wait early.
							wait(100);
						} catch (InterruptedException ex) {
							// ignore
						}
						notifyAll();
					}
					StartupUtil.pause(100, 1001, logName);
				} catch (Exception e) {
					// Exceptions are logged and the loop goes on.
					jiLogManager.handleException(getLogName(owner), e);
				}

			}
		}

		private synchronized boolean isStopped() {
			return stopped;
		}

		public synchronized void setStopped(boolean set) {
			stopped = set;
		}

		/**
		 * Takes an absolute time; the new deadline and path overwrite any pending ones.
		 */
		public synchronized void schedule(long when, TreePath path) {
			deadline = when;
			pendingPath = path;
			notifyAll(); // notify thread to re-execute
		}
	}

	/**
	 * Selection model that ignores selection changes unless enabled.
	 */
	class GuardedSelectionModel extends DefaultTreeSelectionModel {
		/**
		 * Set by selectPath and by KeyNavigator. Only setSelectionPath and setSelectionPaths check
		 * it; other mutators of DefaultTreeSelectionModel pass through.
		 */
		boolean enabled = false;

		private final DocumentTree owner;

		public void setSelectionPath(TreePath path) {
			if (enabled) {
				super.setSelectionPath(path);
			}
		}

		public void setSelectionPaths(TreePath[] path) {
			if (enabled) {
				super.setSelectionPaths(path);
			}
		}




		GuardedSelectionModel() {
			super();
			owner = DocumentTree.this;
		}
	}

	/** Report each expansion / collapse to listeners on a new thread. */
	class ExpansionForwarder implements TreeExpansionListener {
		private final DocumentTree owner;
		
		public void treeCollapsed(TreeExpansionEvent evt) {
			notifyExpansion(evt, false);
		}

		public void treeExpanded(TreeExpansionEvent evt) {
			notifyExpansion(evt, true);
		}

		private void notifyExpansion(TreeExpansionEvent evt, boolean expanded) {
			TreePath path = evt.getPath();
			if (path != null) {
				DefaultMutableTreeNode treeNode
					= (DefaultMutableTreeNode)path.getLastPathComponent();
				if (treeNode != null) {
					AnchorState item = (AnchorState)treeNode.getUserObject();
					// Each expansion or collapse gets its own daemon thread, so listeners run off
					// the event thread, in no set order with other events, and do not keep the JVM
					// alive.
					NamedThread th = new NamedThread(getLogName(owner), new ExpansionNotifier(item, expanded));
					th.setDaemon(true);
					th.start();
				}
			}
		}
		
		
		ExpansionForwarder() {
			owner = DocumentTree.this;
		}
	}
	
	class ExpansionNotifier implements Runnable {
		private AnchorState item;
		private boolean expanding;
		private final DocumentTree owner;
		
		public ExpansionNotifier(AnchorState item, boolean expanding) {
			this.item = item;
			this.expanding = expanding;
			owner = DocumentTree.this;
		}

		public void run() {
			if (owner.listeners != null) {
				// Both calls come after the change has already happened, and each runs over the
				// whole list: every listener gets onItemExpanding before any gets onItemExpanded.
				if (expanding) {
					Enumeration eList = owner.listeners.elements();
					while (eList.hasMoreElements()) {
						((TreeListener) eList.nextElement())
							.onItemExpanding(item);
					}
					eList = owner.listeners.elements();
					while (eList.hasMoreElements()) {
						((TreeListener) eList.nextElement())
							.onItemExpanded(item);
					}
				} else {
					Enumeration eList = owner.listeners.elements();
					while (eList.hasMoreElements()) {
						((TreeListener) eList.nextElement())
							.onItemCollapsing(item);
					}
					eList = owner.listeners.elements();
					while (eList.hasMoreElements()) {
						((TreeListener) eList.nextElement())
							.onItemCollapsed(item);
					}
				}
			}
		}
		
		
	}

	/**
	 * Tree model that decides leaf state from the AnchorState held by each node.
	 */
	class ItemTreeModel extends DefaultTreeModel {

		boolean forceNonLeaf = false;
		private final DocumentTree owner;
		
		public boolean isLeaf(Object node) {
			Object o = ((DefaultMutableTreeNode) node).getUserObject();
			if (o instanceof AnchorState) {
				AnchorState restree = (AnchorState) o;
				// An item that reports children but holds none is a leaf, so it shows no expand
				// handle.
				if (restree.hasChildren() && restree.getChildCount() == 0)
					return true;
				// Set true by the constructor, so every other item node counts as non-leaf even
				// with no child nodes; it keeps an expand handle and can fire expansion events.
				if (forceNonLeaf)
					return false;
				return super.isLeaf(node);
			} else {
				// Anything but an AnchorState, including a null user object, is a leaf.
				return true;
			}
		}


		public ItemTreeModel(TreeNode root) {
			super(root);
			owner = DocumentTree.this;
		}

		// Preserve selection
		public void nodeStructureChanged(TreeNode node) {
			// The path is read before the refresh and set again through selectPath, so the guarded
			// model does not block it.
			TreePath path = owner.getSelectionPath();
			super.nodeStructureChanged(node);
			selectPath(owner, path);
		}
	}

	/**
	 * Holds back selection notifications while navigating with the arrow keys.
	 */
	class KeyNavigator implements KeyListener {
		DocumentTree treeView;

		private final DocumentTree owner;
		
		KeyNavigator(DocumentTree pTreeView) {
			owner = DocumentTree.this;
			treeView = pTreeView;
		}

		public void keyPressed(KeyEvent e) {
			if ((e.getKeyCode() == KeyEvent.VK_DOWN) || (e.getKeyCode() == KeyEvent.VK_UP)) {
				// Notifications go off and the guard opens so the look and feel's arrow handling
				// can move the selection.
				setNotifyListeners(owner, false);
				// enable guarded model while navigating
				getSelectionModel(owner).enabled = true;
				Container viewport;

				//  Scroll the row next to the selection into view.
				viewport = treeView.getParent();
				// Acts only when the tree sits in a container whose parent is a ScrollView; with
				// row 4 selected, the down arrow asks it to show row 5.
				if (viewport != null && viewport.getParent() instanceof ScrollView) {
					boolean next = (e.getKeyCode() == KeyEvent.VK_DOWN);

					TreePath selPath = owner.getSelectionPath();
					if (selPath != null) {
						int anchorRow = owner.getRowForPath(selPath);
						((ScrollView) viewport.getParent()).makeVisible(anchorRow + (next ? 1 : -1));
					}
				} else {
					// let default behavior happen
				}
			}
		}

		public void keyReleased(KeyEvent e) {
			// disable guarded model once navigation stops
			getSelectionModel(owner).enabled = false;
			setNotifyListeners(owner, true);
			Enumeration eList;
			if ((e.getKeyCode() == KeyEvent.VK_DOWN) || (e.getKeyCode() == KeyEvent.VK_UP)) {
				if (owner.listeners != null) {
					TreePath path = owner.getSelectionPath();
					if (path != null) {
						DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) path
								.getLastPathComponent();
						AnchorState item = (AnchorState) treeNode.getUserObject();

						// We finally allow node selection to propagate since user has stopped navigating
						eList = owner.listeners.elements();
						while (eList.hasMoreElements()) {
							((TreeListener) eList.nextElement()).onItemSelected(item);
						}
					}
				}
			}
		}

		public void keyTyped(KeyEvent e) {
		}
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Renders items with icons from the data source and highlights the
	 * pending node.
	 */
	class NodeRenderer extends DefaultTreeCellRenderer {

		/**
		 * One renderer paints every cell and its colors are changed per cell, so the defaults are
		 * kept here to restore them.
		 */
		private Color normalBackground = getBackgroundNonSelectionColor();
		private Color normalText = getTextNonSelectionColor();
		private Color selectedBackground = getBackgroundSelectionColor();
		private Color selectedText = getTextSelectionColor();

		private final DocumentTree owner;
		
		public NodeRenderer() {
			super();
			owner = DocumentTree.this;
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean isSelected, boolean isExpanded, boolean isLeaf,
				int row, boolean hasFocus) {
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) value;
			Object nodeValue = treeNode.getUserObject();
			Image treeIconImage;
			Icon treeIcon = null;

			Object iconKey = null;

			if (nodeValue instanceof AnchorState) {
				AnchorState item = (AnchorState) nodeValue;

				// The pending node is painted in selection colors although the model has not
				// selected it yet.
				if(getSelectedHolder(owner).isNode(treeNode)){
					setBackgroundNonSelectionColor(selectedBackground);
					setTextNonSelectionColor(selectedText);
					setBackgroundSelectionColor(selectedBackground);
					setTextSelectionColor(selectedText);
				}
				else if(isSelected && SelectedNodeHolder.getNode(getSelectedHolder(owner)) != null){
					setBackgroundSelectionColor(normalBackground);
					setTextSelectionColor(normalText);
					setBackgroundSelectionColor(normalBackground);
					setTextSelectionColor(normalText);
				}
				else{
					setBackgroundNonSelectionColor(normalBackground);
					setTextNonSelectionColor(normalText);
					setBackgroundSelectionColor(selectedBackground);
					setTextSelectionColor(selectedText);    
				}

				iconKey = item.getIconKey();
			} else if (nodeValue instanceof String) {
				iconKey = nodeValue;
			}

			if (iconKey != null) {
				// Images from the data source are wrapped once and cached; a null image leaves the
				// cell with no icon.
				if (getIconCache(owner).containsKey(iconKey))
					treeIcon = (Icon) getIconCache(owner).get(iconKey);
				else {
					treeIconImage = getDataSource(owner).getImage(iconKey);
					if (treeIconImage != null) {
						treeIcon = new ImageIcon(treeIconImage);
						getIconCache(owner).put(iconKey, treeIcon);
					}
				}
			}
			// The same icon is used for open, closed and leaf states.
			this.setOpenIcon(treeIcon);
			this.setClosedIcon(treeIcon);
			this.setLeafIcon(treeIcon);
			// The superclass call applies text, state and the colors set above; the renderer
			// itself is the returned component.
			super.getTreeCellRendererComponent(tree, value, isSelected,
					isExpanded, isLeaf, row, hasFocus);
			return this;
		}
	}

	/**
	 * CollapseGuard allows all expansions, but prevents collapse of the root node.
	 */
	class CollapseGuard implements TreeWillExpandListener {

		public void treeWillExpand(TreeExpansionEvent evt) throws ExpandVetoException {
			// don't do anything .. allow full expansion
		}

		private final DocumentTree owner;
		
		CollapseGuard() {
			owner = DocumentTree.this;
		}

		public void treeWillCollapse(TreeExpansionEvent evt) throws ExpandVetoException {
			TreePath path = evt.getPath();
			if (path != null) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
						.getLastPathComponent();
				// Vetoing the root's collapse keeps its children visible, and treeCollapsed never
				// fires for it.
				if (node != null && node.isRoot() )
				{
					throw new ExpandVetoException(evt);
				}
			}
		}
	}

		private class SelectedNodeHolder {

		/**
		 * Set on the event thread and cleared by the worker, so access goes through synchronized
		 * methods.
		 */
		private TreeNode node;
		private final DocumentTree owner;
		
		private SelectedNodeHolder() {
			owner = DocumentTree.this;
		}

		synchronized boolean isNode(TreeNode thisNode){
			if (node == null)
				return false;
			return node.equals(thisNode);
		}


		synchronized void setNode(TreeNode n) {
			this.node = n;
		}

		synchronized void clearNode() {
			this.node = null;
		}


		/**
		 * Reads the field directly; callers use it to test whether any node is pending.
		 */
		static TreeNode getNode(SelectedNodeHolder holder) {
			return holder.node;
		}
	}
	


	/** Create a tree, temporarily switching to the system look and feel. */
	public static final TreeView createTree(final DocumentPanel dp, final String logName) {
		LookAndFeel laf = UIManager.getLookAndFeel();
		String systemLaf = UIManager.getSystemLookAndFeelClassName();
		// Already on the system look and feel, so there is nothing to switch or restore.
		if (laf.getClass().getName().equals(systemLaf))
			systemLaf = null;
		if (systemLaf != null) {
			try {
				UIManager.setLookAndFeel(systemLaf);
			} catch (Exception e) {
				// If switching fails, the tree is built with the current look and feel and nothing
				// is restored.
				systemLaf = null;
			}
		}

		// The constructor installs UI delegates under the system look and feel and the tree keeps
		// them until updateUI runs again; finally restores the old look and feel even if
		// construction throws.
		try {
			return new DocumentTree(dp, logName);
		} finally {
			if (systemLaf != null) {
				// restore whatever LAF we had at beginning.
				try {
					UIManager.setLookAndFeel(laf);
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}


	// ------------- Support methods ----------

	/** Find the node in the DocumentTree model corresponding to the supplied item. */
	private final DefaultMutableTreeNode findNode(AnchorState item) {
		// Looks up by the item's equals and hashCode; unregistered items give null, and a null
		// item makes Hashtable throw NullPointerException.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodeMap.get(item);
		return node;
	}


	/** Expand single node corresponding to supplied item. */
	public void expandItem(AnchorState item) {
		DefaultMutableTreeNode node = findNode(item);
		if (node != null) {
			// node.getPath runs from the root to the node; expanding fires the expansion listeners
			// and so the notifier threads.
			TreePath path = new TreePath(node.getPath());
			expandPath(path);
		}
	}

	/**
	 * Static accessors through which the inner classes reach the tree's private state.
	 */
	private static SelectedNodeHolder getSelectedHolder(DocumentTree docTree){
		return docTree.selectedNodeHolder;
	}
	
	private static Hashtable getIconCache(DocumentTree docTree){
		return docTree.iconCache;
	}
	
	private static DataSource getDataSource(DocumentTree docTree){
		return docTree.dataSource;
	}
	
	/**
	 * Returns the value just stored.
	 */
	private static boolean setNotifyListeners(DocumentTree docTree,boolean notifyListenersParam){
		docTree.notifyListeners=notifyListenersParam;
		return notifyListenersParam;
	}
	
	private static GuardedSelectionModel getSelectionModel(DocumentTree docTree){
		return docTree.selectionModel;
	}
	
	private static void selectPath(DocumentTree docTree,TreePath path){
		docTree.selectPath(path);
	}
	
	private static String getLogName(DocumentTree docTree){
		return docTree.logName;
	}
}
