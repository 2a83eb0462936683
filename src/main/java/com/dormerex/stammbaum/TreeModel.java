/*
 * Builds a row-based layout of a family tree around one person. layoutTree resets all state, puts
 * the root couple in one row, grows ancestor rows recursively through placeNode, then inserts
 * descendant rows in front through buildFromRoot and buildRows. indexLayout then derives lookup
 * maps, missing Sosa numbers and the horizontal extent. Each row is a list that mixes TreeNode
 * entries with Integer family ids, and a couple is stored as node, family id, node. The row and
 * lookup getters read this state, so layoutTree must run before them.
 */
package com.dormerex.stammbaum;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class TreeModel {
	/**
	 * pos is assigned only in the root row and ancestor rows, where its sign decides whether
	 * placeNode grows a row leftward or rightward.
	 */
	public class TreeNode {
		/**
		 * 1 marks the start person and larger values follow father 2n, mother 2n+1; -1 marks a
		 * relative without a number and 0 a partner who married in, and ancestors of such nodes
		 * copy the marker.
		 */
		int sosa;				// Sosa-number
		GenealogyDao.Individual person;	// host person
		int parentFamily;		// id of the family the person descends from
		int pos;				// absolute position
	}
	/**
	 * Row index into rows and list index within that row, not the pos slot.
	 */
	public class Position {
		int row;
		int column;
		Position (int row, int col) { this.row = row; this.column = col; }
		@Override
		public String toString() { return "row:"+this.row+" / col:"+this.column; }
	}
	
	private GenealogyDao genealogy;
	private Context context;
	// model data
	private ArrayList<ArrayList<Object>> rows;
	// position-related stuff
	private int minPos, maxPos;
	
	/**
	 * Family id to its list index within its row; indexOfFamily returns -1 for unknown ids.
	 */
	private HashMap<Integer,Integer> indexById;
	private HashMap<Integer,Position> positions;
	/**
	 * Individual id to Sosa number or marker for the current layout.
	 */
	private HashMap<Integer,Integer> sosaNumbers;
	/**
	 * Parent families already expanded by placeNode, so a couple reached through two descendants
	 * is placed only once.
	 */
	private HashSet<Integer> visited;
	/**
	 * Family id to the smallest Sosa number among its children, used to number parents that were
	 * placed with a marker.
	 */
	private HashMap<Integer,Integer> minSosa;
	/**
	 * Count of descendant rows: rows 0 to generations-1 hold descendants, the root couple sits at
	 * index generations, and ancestors follow.
	 */
	private int generations;
	private int rootId;
	// sosa stuff
	private int sosaRoot;
	/**
	 * Numbers from the layout made for sosaRoot; getSosaLabel reads these, so labels stay relative
	 * to that person when someone else is laid out as root.
	 */
	private HashMap<Integer,Integer> savedSosaNumbers;
	
	TreeModel(Context context, GenealogyDao gedcomDao) {
		this.context = context;
		this.genealogy = gedcomDao;
	}
 
	private void buildFromRoot( int fam ) {
		if( fam <= 0 )
			return;
		
		ArrayList<Integer> nextRoots = new ArrayList<Integer>();
		nextRoots.add(fam);
		buildRows(nextRoots);
	}
	
	/**
	 * Each call adds one descendant generation, inserted at index 0 so that older rows move to
	 * higher indices. If no root has children, an empty row is still inserted and counted. A
	 * married child yields father, family id, mother, with the child marked -1 and tied to root
	 * and the partner marked 0. An unmarried child yields a lone -1 node. The children's own
	 * families become the next roots.
	 */
	private void buildRows( ArrayList<Integer> roots ) {
		if( roots.size() <= 0 )
			return;
		
		ArrayList<Integer> nextRoots = new ArrayList<Integer>();
		ArrayList<Object> rowBuffer = new ArrayList<Object>();
		rows.add(0,rowBuffer);
		generations++;
		
		for( int root: roots ) {
			ArrayList<Integer> children = genealogy.getChildIds(root);
			if( children.size() > 0 ) {
				for( int beltId: children ) {
					GenealogyDao.Individual belt = genealogy.getIndividual(beltId);
					int beltParentFam = genealogy.getFamilyRelationId(beltId);
					if( beltParentFam > 0 ) {
						GenealogyDao.Individual father = genealogy.getOtherPartner(beltParentFam, beltId);
						GenealogyDao.Individual mother;
						// A male child becomes the father and his partner the mother.
						if( belt.genderId == 1 ) { // male
							mother = father; father = belt;
						} else mother = belt;
						
						TreeNode node = new TreeNode();
						node.sosa = ( father == belt ? -1 : 0 );
						node.person = father;
						node.parentFamily = ( father == belt ? root : 0 );
						rowBuffer.add(node);
						rowBuffer.add(beltParentFam);
						TreeNode node2 = new TreeNode();
						node2.sosa = ( mother == belt ? -1 : 0 );
						node2.person = mother;
						node2.parentFamily = ( mother == belt ? root : 0 );
						rowBuffer.add(node2);
						
						nextRoots.add(beltParentFam);
					}
					else {
						TreeNode n = new TreeNode();
						n.sosa = -1;
						n.person = belt;
						n.parentFamily = root;
						rowBuffer.add(n);
					}
				}
			}
		}
		if( nextRoots.size() > 0 )
			buildRows(nextRoots);
	}
	
	/**
	 * Absolute position stuff
	 * */
	private void updateExtent(int pos) {
		// The extent only widens; layoutTree resets both bounds to 0.
		if( pos < this.minPos )
			this.minPos = pos;
		if( pos > this.maxPos )
			this.maxPos = pos;
	}
	/**
	 * Puts the parents of the node at list index pos into row+1 and recurses depth first. The
	 * recursion stops at a missing node, parentFamily 0, an already visited family, or a family
	 * with fewer than two members.
	 */
	private void placeNode( int row, int pos ) {
		TreeNode node = this.getNode(row, pos);
		if( node == null )
			return;
		if( node.parentFamily == 0 )
			return;
		if( this.visited.contains(node.parentFamily) )
			return;
		
		this.visited.add(node.parentFamily);
		ArrayList<Integer> parents = this.genealogy.getRelationMembers(node.parentFamily);
		if( parents.size() < 2 )
			return;
		
		// next level
		row++;
		// Appends a new row when row+1 is past the end.
		ArrayList<Object> buffer = this.getRowList(row);
		GenealogyDao.Individual father = this.genealogy.getIndividual(parents.get(0));
		GenealogyDao.Individual mother = this.genealogy.getIndividual(parents.get(1));
		
		// look for certain position
		int nodePos = node.pos;
		// On the right the pair must start after the last node already in the row; for example, a
		// last node at 3 and a node at 0 put the father at 4 and the mother at 5.
		if( nodePos >= 0 ) {
			// right relationship
			TreeNode lastNode = this.getLastNode(row);
			if( lastNode != null && nodePos <= lastNode.pos )
				nodePos = lastNode.pos+1;
		}
		else {
			// left relationship
			TreeNode firstNode = this.getFirstNode(row);
			if( firstNode != null && nodePos >= firstNode.pos )
				nodePos = firstNode.pos-1;
			
			// The pair normally shifts one more slot left, so that a node at -1 gets parents at -2
			// and -1. For a male node, the extra shift is skipped when the entry two places right
			// of him in his row (his partner in a node/family/node triple) has parentFamily 0.
			boolean marriageRequired = true;
			if( node.person.genderId == 1 ) { // male
				// search for belt in the node's own row
				TreeNode belt = this.getNode(row-1, pos+2);
				if( belt != null && belt.parentFamily == 0 )
					marriageRequired = false;
			}
			if( marriageRequired )
				nodePos--;
			
			// last check if we cross
			if( firstNode != null && nodePos+1 >= firstNode.pos )
				nodePos = firstNode.pos-2;
		}
	
		// create nodes
		TreeNode n1 = new TreeNode();
		// Sosa 3 gives parents 6 and 7; markers 0 and -1 are copied unchanged.
		n1.sosa = node.sosa > 0 ? node.sosa * 2 : node.sosa;
		n1.person = father;
		n1.parentFamily = this.genealogy.getParentFamilyId(father.individualId);
		n1.pos = nodePos;
		this.updateExtent(n1.pos);
		TreeNode n2 = new TreeNode();
		 n2.sosa = node.sosa > 0 ? node.sosa * 2 + 1 : node.sosa;
		 n2.person = mother;
		 n2.parentFamily = this.genealogy.getParentFamilyId(mother.individualId);
		 n2.pos = nodePos+1;
		 this.updateExtent(n2.pos);
		 
		 // Appending and then recursing on the father first puts his ancestors left of the
		 // mother's.
		 if( node.pos >= 0 ) {
			 // right side
			 int marriageIndex = buffer.size();
			 buffer.add(n1);
			 buffer.add(node.parentFamily);
			 int nextBrother = buffer.size();
			 buffer.add(n2);
			 
			 this.placeNode(row, marriageIndex);
			 this.placeNode(row, nextBrother);
		 }
		 else {
			 // left side
			 buffer.add(0, n2);
			 buffer.add(0, node.parentFamily);
			 buffer.add(0, n1);
			 
			 this.placeNode(row, 2);
			 this.placeNode(row, 0);
		 }
	}
	
	// Horizontal position determined, index the rows and complete missing Sosa numbers
	private void indexLayout() {
		this.indexById = new HashMap<Integer, Integer>();
		this.positions = new HashMap<Integer, Position>();
		this.sosaNumbers = new HashMap<Integer, Integer>();
		this.minSosa = new HashMap<Integer, Integer>();
		// Rows run from the youngest descendants to the oldest ancestors, so numbers a child
		// records for its parent family are ready when the next row reaches that family id.
		for( int rowIndex=0; rowIndex<this.rows.size(); rowIndex++ ) {
			ArrayList<Object> row = this.rows.get(rowIndex);
			int nodeCount = 0;
			for( int i=0; i<row.size(); i++ ) {
				Object o = row.get(i);
				if( o instanceof Integer ) {
					Integer familyId = (Integer)o;
					this.indexById.put(familyId, i);
					Integer pSosa = this.minSosa.get(familyId);
					// The parents around the family id at i-1 and i+1 get 2p and 2p+1, replacing
					// their earlier values, and pass these on upward; p=5 gives 10 and 11.
					if( pSosa != null ) {
						// having indirect parents to be completed!
						TreeNode father = (TreeNode)row.get(i-1);
						father.sosa = pSosa * 2;
						TreeNode mother = (TreeNode)row.get(i+1);
						mother.sosa = pSosa * 2 + 1;
						this.sosaNumbers.put(father.person.individualId, father.sosa);
						this.sosaNumbers.put(mother.person.individualId, mother.sosa);
						this.recordSosa(father.parentFamily, father.sosa);
						this.recordSosa(mother.parentFamily, mother.sosa);
					}
				}
				if( o instanceof TreeNode ) {
					nodeCount++;
					TreeNode node = (TreeNode)o;
					this.positions.put(node.person.individualId, new Position(rowIndex,i));
					this.sosaNumbers.put(node.person.individualId, node.sosa);
					this.recordSosa(node.parentFamily, node.sosa);
				}
			}
			// Descendant nodes carry no pos, so their count is centred on zero: 5 nodes give
			// midpoint 3 and extent -3..2, and 4 nodes give -2..1.
			if( rowIndex < this.generations ) {
				int midpoint = (int)(nodeCount/2.0+0.5);
				this.updateExtent(-midpoint);
				this.updateExtent(midpoint-1);
			}
		}
	}

	/**
	 * Negative indexes clamp to 0. An index at or past the end appends exactly one row; placeNode
	 * asks for at most one row beyond the last.
	 */
	private ArrayList<Object> getRowList( int rowIndex ) {
		if( rowIndex<0 ) rowIndex=0;
		ArrayList<Object> row;
		if( rowIndex >= this.rows.size() ) {
			row = new ArrayList<Object>();
			this.rows.add(row);
		}
		else row = this.rows.get(rowIndex);
		return row;
	}
	/**
	 * Keeps the smallest number per family, so recording 6 and then 5 stores 5.
	 */
	private void recordSosa( Integer family, Integer sosa ) {
		if( sosa < 2 ) return; // dismiss markers and Sosa #1 (the start person itself)
		Integer pSosa = this.minSosa.get(family);
		if( pSosa == null || sosa < pSosa ) {
			this.minSosa.put(family, sosa);
		}
	}
	
	/**
	 * Rebuilds the whole model for person id. The root gets Sosa 1 and the partner 0, with the
	 * father at pos -1 and the mother at pos 0. The family id between them is added only when the
	 * root has a family.
	 */
	public void layoutTree( int id, boolean changeSosaRoot ) {
		// destroy old values
		this.rows = new ArrayList<ArrayList<Object>>();
		this.minPos=this.maxPos=0;
		this.visited = new HashSet<Integer>();
		this.generations = 0;
		
		this.rootId = id;
		
		// we initialize the layout..start
		GenealogyDao.Individual root = this.genealogy.getIndividual(id);
		int rootFam = this.genealogy.getFamilyRelationId(root.individualId);
		GenealogyDao.Individual rootSpouse = null;
		if(rootFam>0)
			rootSpouse = this.genealogy.getOtherPartner(rootFam, root.individualId);
		GenealogyDao.Individual rootFather,rootMother;
		if( root.genderId == 1 ) { // male
			rootFather = root; rootMother = rootSpouse;
		} else {
			rootFather = rootSpouse; rootMother = root;
		}
		ArrayList<Object> row = this.getRowList(0);
				
		// The father is added and placed before the family id and the mother, so his list index is
		// 0 and his left-hand ancestors are built first.
		if( rootFather != null ) {
			TreeNode fatherNode = new TreeNode();
			fatherNode.sosa = ( rootFather == root ? 1 : 0 );
			fatherNode.person = rootFather;
			fatherNode.parentFamily = this.genealogy.getParentFamilyId(rootFather.individualId);
			fatherNode.pos = -1;
			this.updateExtent(fatherNode.pos);
			row.add(fatherNode);
			this.placeNode(0, row.size()-1);
		}
		if( rootFam > 0 ) row.add(rootFam);
		if( rootMother != null ) {
			TreeNode motherNode = new TreeNode();
			motherNode.sosa = ( rootMother == root ? 1 : 0 );
			motherNode.person = rootMother;
			motherNode.parentFamily = this.genealogy.getParentFamilyId(rootMother.individualId);
			motherNode.pos = 0;
			this.updateExtent(motherNode.pos);
			row.add(motherNode);
			this.placeNode(0, row.size()-1);
		}
		// layout..end
		
		this.buildFromRoot(rootFam);
		this.indexLayout();
		
		// Saved numbers are replaced only on request or on the first layout.
		if( changeSosaRoot || this.savedSosaNumbers == null ) {
			this.sosaRoot = id;
			this.savedSosaNumbers = this.sosaNumbers;
		}
	}
	
	public int getRowSize( int row ) {
		if( row < 0 || row >= this.rows.size() )
			return 0;
		return this.rows.get(row).size();
	}
	
	public GenealogyDao getGenealogy() {
		return this.genealogy;
	}
	
	/**
	 * Returns only the list index; the row is not stored.
	 */
	public int indexOfFamily( int id ) {
		Integer index = this.indexById.get(id);
		if( index == null ) return -1;
		return index;
	}
	
	public TreeNode getFirstNode( int row ) {
		if( row < 0 || row >= this.rows.size() ) return null;
		ArrayList<Object> buffer = this.rows.get(row);
		for( int i=0; i<buffer.size(); i++ ) {
			Object obj = buffer.get(i);
			if( obj instanceof TreeNode )
				return (TreeNode)obj;
		}
		return null;
	}
	
	public TreeNode getLastNode( int row ) {
		if( row < 0 || row >= this.rows.size() ) return null;
		ArrayList<Object> buffer = this.rows.get(row);
		for( int i=buffer.size()-1; i>=0; i-- ) {
			Object obj = buffer.get(i);
			if( obj instanceof TreeNode )
				return (TreeNode)obj;
		}
		return null;
	}
	
	public Object getItem( int row, int index ) {
		if( row < 0 || row >= this.rows.size() ) return null;
		ArrayList<Object> buffer = this.rows.get(row);
		if( index < 0 || index >= buffer.size() ) return null;
		return buffer.get(index);
	}
	
	/**
	 * Reads the row and column that indexLayout recorded for id.
	 */
	public TreeNode getNodeById( int id ) {
		Position pos = this.positions.get(id);
		return this.getNode(pos.row, pos.column);
	}
	
	public TreeNode getNode( int row, int index ) {
		Object item = this.getItem(row, index);
		if( item == null ) return null;
		if( item instanceof TreeNode == false ) return null;
		return (TreeNode)item;
	}
	
	public int getRootId() {
		return this.rootId;
	}
	
	public int getSosaRoot() {
		return this.sosaRoot;
	}
	
	public int countNodes( int row ) {
		ArrayList<Object> buffer = this.rows.get(row);
		int count = 0;
		for( Object o: buffer )
			if( o instanceof TreeNode )
				count++;
		return count;
	}
	
	/**
	 * Markers are stored too, so this is true for every person in the layout.
	 */
	public boolean hasSosa( int id ) {
		return this.sosaNumbers.get(id) != null;
	}
	
	public TreeModel.Position getPosition( int id ) {
		return this.positions.get(id);
	}

	public int getMinPos() {
		return this.minPos;
	}
	
	public int getStartId() {
		return this.rootId;
	}
	
	public int getGenerations() {
		return this.generations;
	}
	
	public int getRowCount() {
		return this.rows.size();
	}

	/**
	 * Reads the saved numbers. A person missing from them falls back to -1 if they have a parent
	 * family, otherwise 0. Positive values go through the format string, and -1 and 0 map to fixed
	 * texts.
	 */
	public String getSosaLabel(TreeNode node) {
		Integer sosa = this.savedSosaNumbers.get(node.person.individualId);
		if( sosa == null )
			sosa = ( node.parentFamily > 0 ? -1 : 0 );
		
		if( sosa > 0 ) {
			return String.format(this.context.getString(R.string.TreeModel_sosa_nr), sosa);
		}
		else {
			if (sosa == -1)
				return this.context.getString(R.string.TreeModel_sosa_related);
			else if (sosa == 0)
				return this.context.getString(R.string.TreeModel_sosa_marriage);
			else
				return "---"; // shouldn't occur
		}
	}
}
