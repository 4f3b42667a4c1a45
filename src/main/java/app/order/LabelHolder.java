/*
 * Holds a group name as a read-only display label.
 */
package app.order;

public class LabelHolder {
    final String label;
    public LabelHolder(int itemCount, String groupName) {
        this.label = groupName;
    }
    public String getLabel() {
        return label;
    }
}
