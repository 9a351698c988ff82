/*
 * Holds the data of one menu row. The id, title and icon are fixed at construction; everything
 * else is set afterwards. enabled starts true, while the other fields start at zero, false or
 * null. Equality and hashing look only at the id.
 */
package org.belrito.iris.datamodel;

import com.belrito.android.umslibrary.model.LinkBean;

/**
 * One row of the side menu. Rows are equal when their ids are equal, so a row built from the same
 * menu array finds the listed one.
 */
public class MenuItemModel {

    private final int id;
    private final int titleRes;
    private final int iconRes;
    private int subtitleRes;
    private int actionHint;
    private int groupId;
    private boolean checked;
    private boolean enabled = true;
    private LinkBean.Link link;

    public MenuItemModel(int id, int titleRes, int iconRes) {
        this.id = id;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }

    public int getId() {
        return id;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getSubtitleRes() {
        return subtitleRes;
    }

    public void setSubtitleRes(int subtitleRes) {
        this.subtitleRes = subtitleRes;
    }

    public int getActionHint() {
        return actionHint;
    }

    public void setActionHint(int actionHint) {
        this.actionHint = actionHint;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * For the VoIP row: whether the VoIP outgoing call option is the selected one, shown as its
     * switch being on.
     */
    public void setOutgoingOptionSelected(boolean selected) {
        // Writes the same field as setChecked, so isChecked reports this selection.
        this.checked = selected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public LinkBean.Link getLink() {
        return link;
    }

    public void setLink(LinkBean.Link link) {
        this.link = link;
    }

    @Override
    public boolean equals(Object o) {
        // All other fields are ignored: two rows with the same id but different checked states are
        // equal. hashCode returns the id, so hash-based collections agree with this.
        return o instanceof MenuItemModel && ((MenuItemModel) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
