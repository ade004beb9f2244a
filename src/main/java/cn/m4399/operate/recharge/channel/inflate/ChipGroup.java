/*
 * Lays out chip views in rows that wrap. onMeasure and onLayout place children from left to right
 * and start a new line when the next child would pass the right padding. The gaps are 12dp
 * horizontally and 10dp vertically. setChips and addChip fill or reuse chip views up to
 * maxChildren and write data into them through ChipItem.bindView. New chips are always inserted
 * before the current last child, and that last child can never become selected. On a click, the
 * listener is told first and the selection is updated afterwards, so the listener must be set
 * before any chip is clicked.
 */
package cn.m4399.operate.recharge.channel.inflate;

import static cn.m4399.operate.ResourceUtils.getLayoutId;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.Inflaters;

import java.util.List;

public class ChipGroup extends ViewGroup {
    private static final int DEFAULT_HORIZONTAL_SPACING = 12;
    private static final int DEFAULT_VERTICAL_SPACING = 10;
    private final float horizontalSpacing;
    private final float verticalSpacing;
    /**
     * These 2dp are added to the measured height on top of the rows and gaps.
     */
    private final float extraHeight;
    /**
     * The limit counts every child, including the last one that is never a chip.
     */
    private int maxChildren;
    private ChipItem selection;
    private OnChipClickListener itemClickListener;

    public ChipGroup(Context c) {
        this(c, null);
    }

    public ChipGroup(Context c, AttributeSet attrs) {
        this(c, attrs, 0);
    }

    public ChipGroup(Context c, AttributeSet attrs, int defStyleAttr) {
        super(c, attrs, defStyleAttr);

        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        horizontalSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_HORIZONTAL_SPACING, dm);
        verticalSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_VERTICAL_SPACING, dm);

        extraHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);
    }

    private View addChipView() {
        View chipView = Inflaters.getInflater().inflate(getLayoutId("m4399_pay_channel_chip_item"), this, false);

        // The new chip is inserted before the last child. In an empty group the index is -1, which
        // ViewGroup.addView treats as appending.
        super.addView(chipView, getChildCount() - 1);
        return chipView;
    }

    /**
     * Every child is rebound and captures its index at bind time. This must run again after any
     * insert, or the earlier children would report outdated positions.
     */
    private void bindClickListeners() {
        for (int i = 0, size = getChildCount(); i < size; i++) {
            final View child = getChildAt(i);
            final int position = i;

            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs before setSelected, so getSelection inside the callback
                    // still returns the previous chip.
                    itemClickListener.onChipClick(ChipGroup.this, child, position);
                    setSelected(child);
                }
            });
        }
    }

    /**
     * The loop walks from the last child to the first. Passing the last child returns at once and
     * changes nothing. Any other match becomes the only selected child, and selection takes that
     * view's tag as a ChipItem.
     */
    private void setSelected(View selected) {
        int lastPos = getChildCount() - 1;
        for (int i = lastPos; i > -1; i--) {
            View child = getChildAt(i);
            if (selected == child) {
                if (i == lastPos) {
                    return;
                }
                child.setSelected(true);
                this.selection = (ChipItem) selected.getTag();
                continue;
            }
            child.setSelected(false);
        }
    }

    public void addChip(ChipItem chip) {
        View child;
        // When the group is full, the second-to-last slot is reused. For example, with maxChildren
        // 5 that is index 3. Selection is then set to the chip itself rather than read from the
        // view's tag.
        if (getChildCount() == maxChildren) {
            child = getChildAt(maxChildren - 2);
            this.selection = chip;
        } else {
            child = addChipView();
            bindClickListeners();
        }

        chip.bindView(child);
        setSelected(child);
    }

    /**
     * Example: with 1 trailing child, maxChildren 4 and 5 chips, steps 0 to 2 each insert a new
     * view before the last child. At that point the count reaches 4, so chips 3 and 4 are skipped.
     * Three chips plus the trailing child end up shown.
     */
    public void setChips(List<? extends ChipItem> chips, int selected, int maxChildren) {
        this.maxChildren = maxChildren;
        for (int i = 0; i < chips.size(); i++) {
            View chipView = getChildAt(i);
            if (chipView == null) {
                if (getChildCount() < this.maxChildren) {
                    chipView = addChipView();
                } else {
                    continue;
                }
            } else if (i >= getChildCount() - 1) {
                if (i != getChildCount() - 1) {
                    continue;
                }
                if (getChildCount() < this.maxChildren) {
                    chipView = addChipView();
                } else {
                    continue;
                }
            }
            chips.get(i).bindView(chipView);

        }
        bindClickListeners();

        // If selected points at the last child, nothing changes. If it is out of range, getChildAt
        // returns null and every child is deselected.
        setSelected(getChildAt(selected));
    }

    public ChipItem getSelection() {
        return selection;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();

        // The right limit is in the group's own coordinates, so the left edge l is subtracted.
        int rightLimit = r - l - getPaddingRight();
        int childLeft = getPaddingLeft();

        int lines = 1;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            int rightBound = childLeft + childWidth;
            // A child that would cross the limit starts a new line at the left padding.
            if (rightBound > rightLimit) {
                rightBound = childWidth + getPaddingLeft();
                ++lines;
            }

            int bottom = childHeight * lines + (lines - 1) * (int) verticalSpacing;
            int top = bottom - childHeight;
            child.layout(rightBound - childWidth, top, rightBound, bottom);
            childLeft = (int) (rightBound + horizontalSpacing);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec)
                - getPaddingLeft()
                - getPaddingRight();
        int lines = 1;
        int usedWidth = 0;
        int totalHeight = 0;
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            // Required, set the height of measured dimension.
            child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // Horizontal spacing is added after every child, including the first child of a
            // wrapped line.
            if (usedWidth + childWidth > availableWidth) {
                ++lines;
                usedWidth = childWidth;
            } else {
                usedWidth += childWidth;
            }
            usedWidth += horizontalSpacing;

            // The total height uses the height of the last measured child for every line.
            totalHeight = lines * childHeight + (lines - 1) * (int) verticalSpacing;
        }
        // The width always takes the full size from the spec; only the height depends on the
        // chips.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                totalHeight + (int) extraHeight);
    }

    /**
     * Clicks are rebound right away, so children that already exist use the new listener.
     */
    public void setItemClickListener(OnChipClickListener l) {
        this.itemClickListener = l;
        bindClickListeners();
    }

    public interface OnChipClickListener {
        void onChipClick(ChipGroup parent, View v, int index);
    }
}
