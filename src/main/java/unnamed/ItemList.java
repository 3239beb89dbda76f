package unnamed;


/**
 * A list of items shown as a scrolling menu: selected is the chosen row, firstVisible the top row
 * and visibleRows how many rows show.
 */
public final class ItemList {
    public Item[] items;
    public int count;
    public int firstVisible;
    public int selected;
    public int visibleRows;
    public boolean focused;
    /** Made by filterByType or duplicate: the items are the bag's, so remove drops a row only. */
    private boolean view;

    public ItemList() {
        // Starts with room for 8 entries; append doubles the array when it is full.
        items = new Item[8];
    }

    /** n blank items, such as the five equipment slots. */
    public ItemList(int n) {
        items = new Item[n];
        for (int i = 0; i < n; i++) {
            items[i] = new Item();
        }
        count = n;
    }

    public Item current() {
        // Null when the list is empty or the selection is past the end.
        return selected < count ? items[selected] : null;
    }

    /** The screens draw rows at their own height, so height is not kept. */
    public void setup(int first, int rows, int height) {
        firstVisible = first;
        selected = first;
        visibleRows = rows;
    }

    public void setStart(int index) {
        selected = index;
        firstVisible = index;
    }

    /** Up and down move the selection and scroll it into view; true when it moved. */
    public boolean navigate() {
        int before = selected;
        if (BaseScreen.isKeyPressed(4) && selected > 0) {
            selected--;
        } else if (BaseScreen.isKeyPressed(8) && selected + 1 < count) {
            selected++;
        }
        // Keeps the selection in the window. With 5 rows and the top at 0, selecting row 5 moves
        // the top to 1.
        if (selected < firstVisible) {
            firstVisible = selected;
        } else if (selected >= firstVisible + visibleRows) {
            firstVisible = selected - visibleRows + 1;
        }
        return selected != before;
    }

    /** An item whose id is already listed adds its count to that entry. */
    public void add(Item item) {
        int index = indexOf(item.id);
        if (index >= 0) {
            items[index].count += item.count;
            return;
        }
        append(item);
    }

    public void addById(int id) {
        add(new Item(id));
    }

    /** Takes one of the item's stack; the last one, or any in a view, takes the entry out of the list. */
    public void remove(Item item) {
        int index = indexOf(item.id);
        if (index < 0) {
            return;
        }
        // In a view the stack count is not touched, since the Item object is shared with the bag.
        if (items[index].count > 1 && !view) {
            items[index].count--;
            return;
        }
        // Shifts the later entries down and nulls the freed last slot.
        System.arraycopy(items, index + 1, items, index, count - index - 1);
        items[--count] = null;
        // A selection past the new end moves back to the last row.
        if (selected >= count && selected > 0) {
            selected = count - 1;
        }
    }

    public void clear() {
        items = new Item[8];
        count = 0;
        selected = 0;
        firstVisible = 0;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public int indexOf(int id) {
        for (int i = 0; i < count; i++) {
            if (items[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    public Item findById(int id) {
        int index = indexOf(id);
        return index < 0 ? null : items[index];
    }

    public void set(Item item, int index) {
        // Does not change count, so index must already hold an entry to stay in view.
        items[index] = item;
    }

    /** The entries of one item type; the items themselves are shared with this list. */
    public ItemList filterByType(int type) {
        ItemList list = new ItemList();
        list.view = true;
        for (int i = 0; i < count; i++) {
            if (items[i].type == type) {
                list.append(items[i]);
            }
        }
        return list;
    }

    /** A second list of the same entries, with its own selection. */
    public ItemList duplicate() {
        ItemList list = new ItemList();
        list.view = true;
        for (int i = 0; i < count; i++) {
            list.append(items[i]);
        }
        return list;
    }

    private void append(Item item) {
        if (count == items.length) {
            // Doubles the array when it is full.
            Item[] grown = new Item[count * 2];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        items[count++] = item;
    }
}
