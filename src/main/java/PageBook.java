/*
 * Loads a binary book resource into a list of Page objects and then serves whichever page is
 * current. load reads a header, a table of action lengths per kind, and then each page's entries
 * with their actions, and sizes the labels and flags arrays from the largest key id and count it
 * saw. setCurrentPage picks a page, refreshes it and raises dirty. paint and tick draw and animate
 * that page, and the getters pass calls to it, returning null or 0 when no page is set. openPopup
 * builds a Popup whose text comes from labels or from source.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Контейнер страниц, хранит структуру данных книги.
 */
public final class PageBook {

    public BookSource source;

    /** Список страниц. */
    private Vector pageList;
    /** Текущая страница. */
    public Page currentPage;
    /** Строки по ключам записей. */
    public String[] labels;
    /** Флаги по счётчикам записей. */
    public boolean[] flags;
    /** Ссылка на открытое всплывающее окно */
    public Popup overlay = null;

    /** Устанавливается в true при смене текущей страницы */
    public boolean dirty = false;

    /** Конструктор */
    public PageBook () {
        pageList = new Vector ();
    }

    /**
     * Static, so all instances share one throttle; it starts at 0, so the first tick always
     * advances the animation.
     */
    private static long lastTickTime;

    /**
     * Таймер.
     * @param dt приращение времени
     */
    public final void tick (int dt) {
        GameController.updateMeter (dt);
        if (currentPage != null && currentPage.mode == 1) {
            Popup.tick (dt);
        }

        // The animation frame advances only once more than 100 ms have passed since the last
        // advance, however often tick is called.
        if (System.currentTimeMillis () - PageBook.lastTickTime > 100) {
            PageBook.lastTickTime = System.currentTimeMillis ();
            // nextFrame's int result is cast to byte, so values outside -128..127 wrap.
            Page.tickValue = (byte) GameController.titleAnimation.nextFrame (GameController.dialogMode, Page.tickValue, 0);
            // Once the animation value returns to 0 while a pause state is set, the pause is
            // cleared and dialogMode is forced to 2.
            if (GameController.pauseState != -1 && Page.tickValue == 0) {
                GameController.pauseState = -1;
                GameController.dialogMode = 2;
            }
        }
    }

    /**
     * Рисование.
     * @param g контекст
     * @param repaintAll полная перерисовка
     */
    public final void paint (Graphics g, boolean repaintAll) {
        // indexOfPage returns -1 for a null page, so with no current page the popup is hidden.
        if (indexOfPage (currentPage) == 2) {
            Popup.visible = true;
        } else {
            Popup.visible = false;
        }
        if (currentPage != null) {
            currentPage.draw (g);
        }
    }

    /** Добавить лист */
    private int addPage (Page page) {
        pageList.addElement (page);
        page.book = this;
        // Returns the new size, i.e. the added page's index plus one; load ignores it.
        return pageList.size ();
    }

    /** Взять страницу */
    public final Page getPage (int index) {
        // An index at or past the end yields null rather than an exception.
        if (index < pageList.size ()) {
            return (Page) pageList.elementAt (index);
        } else {
            return null;
        }
    }

    /** Определить индекс страницы */
    private int indexOfPage (Page page) {
        if (page != null) {
            for (int i = 0; i < pageList.size (); i++) {
                // Compares by reference, so an equal but different Page object is not found.
                if (page == pageList.elementAt (i)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Определить индекс текущей страницы */
    public final int getCurrentIndex () {
        return indexOfPage (currentPage);
    }

    /** Задать текущую страницу */
    public final void setCurrentPage (int index) {
        // Unlike getPage there is no range check here, so elementAt throws for a bad index;
        // refresh runs before dirty is raised.
        currentPage = (Page) pageList.elementAt (index);
        currentPage.refresh ();
        markChanged ();
    }

    /** Записи текущей страницы */
    public final Vector getEntries (int slot) {
        if (currentPage != null) {
            return currentPage.getEntries(slot);
        } else {
            return null;
        }
    }

    public final Vector getLines (int id) {
        if (currentPage != null) {
            return currentPage.getLines(id);
        } else {
            return null;
        }
    }

    public final int getPageValue (int id) {
        if (currentPage != null) {
            return currentPage.getValue(id);
        } else {
            return 0;
        }
    }

    public final int getMarkCount() {
        if (currentPage != null) {
            // Both mark counters pass the fixed argument 7 to the page.
            return currentPage.countMarks(7);
        } else {
            return 0;
        }
    }

    public final int getOtherMarkCount() {
        if (currentPage != null) {
            return currentPage.countOthers(7);
        } else {
            return 0;
        }
    }

    public final String getLabel (int ordinal) {
        return labels [ordinal];
    }

    public final void setLabel (String value, int ordinal) {
        labels [ordinal] = value;
    }

    public final boolean isFlag (int ordinal) {
        return flags [ordinal];
    }

    public final void setFlag (int ordinal,boolean value) {
        flags [ordinal] = value;
    }

    /**
     * загрузить книгу.
     * @param path имя ресурса файла
     */
    public final void load (MIDlet midlet, String path) {
        DataInputStream input = null;

        // Starting at 10 means labels always gets at least 12 slots, even if every keyed id is
        // smaller.
        int maxKey = 10;
        int maxCount = 0;

        try {
            input = new DataInputStream (midlet.getClass ().getResourceAsStream (path));         

            labels = null;
            flags= null;

            /* пропуск заголовка */

            input.readByte ();
            // Four header bytes are read and discarded.
            input.readByte ();
            input.readByte ();
            input.readByte ();

            /* длины записей данных по типам */

            int strCount = input.readUnsignedByte ();
            int[] strLen = new int [strCount];
            for (int i = 0; i < strCount; i++) {
                strLen [i] = input.readUnsignedByte ();
            }

            /* страницы */

            int pageCount = input.readUnsignedByte ();
            for (int i = 0; i < pageCount; i++) {

                Page page = new Page (this);
                addPage (page);
                page.type = input.readByte ();
                page.extra = input.readByte ();

                /* строки */

                int lineCount = input.readUnsignedByte ();
                for (int j = 0; j < lineCount; j++) {
                    Entry entry = new Entry ();

                    // hasKey and hasCount are checked only after setCode, and they decide whether
                    // a count byte follows and whether the id raises maxKey.
                    int value = input.readUnsignedByte ();
                    entry.id = value;
                    entry.setCode ((byte) input.readUnsignedByte ());

                    if (entry.hasKey && value > maxKey) {
                        maxKey = value;
                    }

                    if (entry.hasCount) {
                        value = input.readUnsignedByte ();
                        entry.count = value;
                        if (value > maxCount) {
                            maxCount = value;
                        }
                    }

                    // Each entry has eight action slots, each opening with a byte giving its
                    // action count. An action is a kind byte plus strLen[kind] shorts; with
                    // strLen[3] = 2, kind 3 gives the array {3, s1, s2}.
                    for (int k = 0; k < 8; k++) {
                        value = input.readUnsignedByte ();
                        for (int l = 0; l < value; l++) {
                            int kind = input.readUnsignedByte ();
                            int[] action = PageBook.newIntArray (kind, strLen [kind]);
                            for (int idx = 0; idx < strLen [kind]; idx++) {
                                action [idx + 1] = input.readShort ();
                            }
                            entry.addAction (k, action);
                        }
                    }

                    // The first entry of each page is its header and is not added to the entry
                    // list.
                    if (j == 0) {
                        page.header = entry;
                    } else {
                        page.addEntry (entry);
                    }
                }
            }

            allocLabels (maxKey + 1);
            allocFlags (maxCount + 1);

        } catch (Exception e) {
            // Any failure, including a missing resource (null stream, then a NullPointerException
            // on the first read), surfaces as this RuntimeException with the path; the cause is
            // dropped.
            throw new RuntimeException ("blad odczytu pliku: " + path);
        } finally {
            try {
                // Errors on close are swallowed so they do not replace the exception thrown above.
                input.close ();
            } catch (Exception ignore) {
            }
        }
    }

    /** Создание массива */
    private void allocLabels (int len) {
        // len is incremented first, so the array gets one slot more than asked: load passes maxKey
        // + 1, so maxKey 10 gives 12 slots.
        if (++len > 0) {
            labels = new String [len];
        } else {
            labels = null;
        }
    }

    /** Создание массива */
    private void allocFlags (int len) {
        // Same extra slot as labels: with maxCount 0, load passes 1 and flags gets 2 slots.
        if (++len > 0) {
            flags = new boolean [len];
        } else {
            flags = null;
        }
    }

    public static int[] newIntArray (int id,int len) {
        // Slot 0 holds the kind id and slots 1..len are left for the caller to fill.
        int[] result = new int [len + 1];
        result [0] = id;
        return result;
    }

    public final void openPopup(int id, boolean fromLabels) {
        overlay = new Popup();
        overlay.book = source;
        // With fromLabels the text comes from the local labels array; otherwise from source, which
        // must then be non-null.
        if(fromLabels) {
            overlay.setText(getLabel(id));
        } else {
            overlay.setText(source.getString(id));
        }
    }

    private void markChanged () {
        // Stays true until a caller calls clearDirty.
        dirty = true;
    }

    public final void clearDirty () {
        dirty = false;
    }

    /**
     * Обновить строки из источника.
     */
    public final void refreshPage () {
        if (source != null) {
            // Copies source.getLabel(i) into labels[i] for every i below source.getPageCount(), so
            // labels must have at least that many slots or setLabel throws.
            for (int i = 0; i < source.getPageCount (); i++) {
                setLabel (source.getLabel (i),i);
            }
        }
    }
}
