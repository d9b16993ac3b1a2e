package scroll;

/** Where a smooth scroll leaves its target item in the list. */
public enum SnapType {
    /**
     * The constants carry no offsets; the scroller decides what each one means.
     */
    START, CENTER, END
}
