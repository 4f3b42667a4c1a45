/*
 * Collects a menu: addGroup and addItem register groups and items by id, buildGroupTree links each
 * group under its parent and keeps parentless ones as the ordered root list, and markDownloaded
 * seals the request so no more can be added. Navigation works on the root list through
 * currentIndex. When the first root has type MENU, the visible groups are the children of the
 * selected root.
 */
package app.order;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class PendingRequest
{
	/**
	 * The id maps are what buildGroupTree reads; groups holds only root groups, in display order.
	 */
	private HashMap<String, GroupDetail> groupsById = new HashMap<String, GroupDetail>(50);
	private HashMap<String, ItemDetail> itemsById = new HashMap<String, ItemDetail>(150);
	private ArrayList<GroupDetail> groups = new ArrayList<GroupDetail>();
    private int currentIndex = 0;
	private boolean downloaded = false;

    /**
     * The index is stored before the lookup, so an out-of-range index throws but still stays as
     * the current index.
     */
    public GroupDetail selectGroup(int index)
    {
        this.currentIndex = index;
        return groups.get(index);
    }

	public GroupDetail getCurrentGroup()
	{
			return groups.get(this.currentIndex);
	}

	public GroupDetail getGroupById(String groupId)
	{
		return groupsById.get(groupId);
	}

	public ItemDetail getItemById(String itemId)
	{
		return itemsById.get(itemId);
	}

	public void clearItems()
	{
		itemsById.clear();
	}

	public void addGroup(GroupDetail group)
	{
		if(downloaded)
			throw new IllegalStateException("Menu is already downloaded");
		groupsById.put(group.getGroupId(), group);
	}

	public void addItem(ItemDetail item)
	{
		if(downloaded)
			throw new IllegalStateException("Menu is already downloaded");
		itemsById.put(item.getId(), item);
	}

	public void buildGroupTree()
	{
		groups.clear();
        // Root order follows HashMap iteration order; reorderGroups can impose a set order
        // afterwards.
        for (GroupDetail group : groupsById.values()) {
            String parentId = null;

            parentId = group.getParentGroupId();

            if (parentId != null) {
                GroupDetail parentGroup = groupsById.get(parentId);

                if (parentGroup != null) {
                    parentGroup.addChildGroup(group);
                } else {
                    // A group whose parent id is unknown is logged and left out of both the tree
                    // and the root list.
                    System.out.println("ERROR: unknown parentGroupId: " + parentId + " group: " + group.getGroupName() + " groupId:" + group.getGroupId() + " groupType: " + group.getGroupType());
                }
            }else {
                groups.add(group);
            }
        }
	}

	public ArrayList<GroupDetail> getVisibleGroups(){
        if(hasMenuRoot())
            return getCurrentGroup().getChildGroups();
        else
            return groups;
    }

	public ArrayList<GroupDetail> getAllGroups(){
        return groups;
    }

	/**
	 * Only the first root is checked, ignoring case.
	 */
	public boolean hasMenuRoot(){
        if(groups.isEmpty()){
            return false;
        }
	    return groups.get(0).getGroupType() != null && groups.get(0).getGroupType().equalsIgnoreCase("MENU");
    }

	public int getGroupCount()
	{
		return groups.size();
	}

	public void printGroups()
	{
		StringBuilder str = new StringBuilder();
		for(GroupDetail group : groups)
		{
			group.appendTo(str);
			str.append(System.lineSeparator());
		}
		System.out.println(str.toString());
	}

	public void clearGroupItems()
	{
		for(GroupDetail group : groupsById.values())
		{
			group.items.clear();
		}
	}

	/**
	 * Returns the first item, in HashMap order, whose trimmed name matches ignoring case; name
	 * must be non-null.
	 */
	public ItemDetail findItemByName(String name)
	{
		for(ItemDetail item : itemsById.values())
		{
			if(item.name.trim().equalsIgnoreCase(name.trim()))
				return item;
		}
		return null;
	}

	/**
	 * Moves each listed id into its list position by swapping: roots [B, A, C] with ids [A, B, C]
	 * swap positions 1 and 0 at i=0 and are already in order after that. An id that is not found
	 * leaves its position as it was, positions at or past the root count are skipped, and a count
	 * mismatch is only logged.
	 */
	public void reorderGroups(ArrayList<String> groupIds)
	{
        for(int i=0; i< groupIds.size();i++) {
            for (int j=0; j< groups.size();j++) {
                if(groups.get(j).getGroupId().equals(groupIds.get(i)) && (j!=i) && i<groups.size()){
                    Collections.swap(groups, j, i);
                }
            }
        }
        if(groupIds.size()!=groups.size()){
            System.out.println("ERROR: group count mismatch "+groupIds.size()+"!="+groups.size()+ "groupIds: "+ groupIds+ " groupDetailArray:"+groups);
        }
    }

	/**
	 * A second call throws. The flag is set before the empty check, so even an empty id list seals
	 * the request; otherwise the root groups are printed.
	 */
	public void markDownloaded(ArrayList<String> rootLevelGroupIds)
	{
		if(downloaded)
			throw new IllegalStateException("Menu is already downloaded");
		downloaded = true;

		if(rootLevelGroupIds.isEmpty())
		{
			System.out.println("ERROR: downloadComplete() empty rootLevelGroupIds.");
			return;
		}

		printGroups();
	}
}
