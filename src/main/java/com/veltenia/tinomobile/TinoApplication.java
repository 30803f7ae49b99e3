/*
 * Holds the app's page structure, parsed once from the pages XML resource into pagesets of
 * layout-backed pages, and tracks the current page and a history stack for back navigation.
 * Factory keeps one shared instance. Pageset 0 holds every introduction page, possibly none, and
 * its first page counts as a splash page only when there are at least two. The first page of
 * pageset 1 is the main page. The navigation methods return layout ids that callers pass to
 * setCurrentPage, which updates the history.
 */
package com.veltenia.tinomobile;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.veltenia.tinomobile.app354.R;

import java.io.IOException;
import java.util.EmptyStackException;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TinoApplication {

    private static final String PAGESETS = "pagesets";
    private static final String PAGESET = "pageset";
    private static final String PAGE = "page";
    private static final String INTRODUCTION = "introduction";
    private static final String NAME = "name";
    private static final String TRIAL = "trial";
    private static final String TEST = "test";

    public static abstract class Factory {

        @SuppressWarnings("StaticVariableMayNotBeInitialized")
        private static TinoApplication application;

        /**
         * Synchronized lazy creation; the context is used only by the first call.
         */
        public static synchronized TinoApplication getInstance(Context context) throws XmlPullParserException, IOException {
            if (application == null) {
                application = new TinoApplication(context);
            }
            return application;
        }
    }

    private class Pageset {

        Page[] pages;
    }

    private class Page {

        int id;
        String name;
    }

    /**
     * Pages visited since the main page; the top is the current page whenever it is not the main
     * page.
     */
    private Stack<Page> history = new Stack<Page>();
    private Page currentPage;
    private Pageset[] pagesets;
    private boolean trial;
    private boolean test;

    private TinoApplication(Context context) throws XmlPullParserException, IOException {
        XmlResourceParser parser = context.getResources().getXml(R.xml.pages);
        List<List<Page>> temp = new LinkedList<List<Page>>();
        List<Page> list = null;

        // Slot 0 is reserved so every pageset flagged as introduction appends to the same list,
        // which stays first wherever those pagesets appear in the XML.
        temp.add(new LinkedList<Page>());
        for (int e = parser.next(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
            if (e == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (PAGESETS.equals(name)) {
                    trial = parser.getAttributeBooleanValue(null, TRIAL, false);
                    test = parser.getAttributeBooleanValue(null, TEST, false);
                } else if (PAGESET.equals(name)) {
                    if (parser.getAttributeBooleanValue(null, INTRODUCTION, false)) {
                        list = temp.get(0);
                    } else {
                        // Each other pageset becomes its own list, kept in document order after
                        // the introduction slot.
                        list = new LinkedList<Page>();
                        temp.add(list);
                    }
                } else if (PAGE.equals(name)) {
                    Page page = new Page();
                    name = parser.getAttributeValue(null, NAME);
                    // A page's name is also its layout name, and its id is the layout resource id.
                    page.id = ResourceUtils.getResourceByName(R.class, "layout", name);
                    page.name = name;
                    list.add(page);
                }
            }
        }
        pagesets = new Pageset[temp.size()];
        for (int i = 0; i < temp.size(); i++) {
            list = temp.get(i);
            pagesets[i] = new Pageset();
            pagesets[i].pages = list.toArray(new Page[list.size()]);
        }
        // Starts on the first introduction page when there is one, otherwise on the main page.
        if (temp.get(0).size() > 0) {
            currentPage = pagesets[0].pages[0];
        } else {
            currentPage = pagesets[1].pages[0];
        }
    }

    public int getCurrentPage() {
        return currentPage.id;
    }

    public int getMainPage() {
        return pagesets[1].pages[0].id;
    }

    public int getPageId(String name) {
        return ResourceUtils.getResourceByName(R.class, "layout", name);
    }

    public void setCurrentPage(String name) {
        for (Pageset pageset : pagesets) {
            for (Page page : pageset.pages) {
                if (page.name.equals(name)) {
                    setCurrentPage(page.id);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("page name " + name + " not found");
    }

    public void setCurrentPage(int id) {
        for (Pageset pageset : pagesets) {
            for (Page page : pageset.pages) {
                // Ids are searched pageset by pageset, and the first match wins.
                if (page.id == id) {
                    // Reaching the main page empties the history. Any other page is pushed unless
                    // it is on top already (a recreated activity sets its page again), so the top
                    // of the stack is always the current page.
                    if (page.id == getMainPage()) {
                        history.clear();
                    } else if (history.isEmpty() || history.peek() != page) {
                        history.push(page);
                    }
                    currentPage = page;
                    return;
                }
            }
        }
        throw new IllegalArgumentException("page id not found");
    }

    public int getNextPage() {
        for (Pageset pageset : pagesets) {
            for (int i = 0; i < pageset.pages.length; i++) {
                if (pageset.pages[i].id == currentPage.id) {
                    // Moves within the current page's pageset; from the last page it goes to the
                    // main page, so with pages [a, b, c] and c current the result is the main
                    // page.
                    return i + 1 < pageset.pages.length ? pageset.pages[i + 1].id : getMainPage();
                }
            }
        }
        throw new IllegalArgumentException("page id not found, this shouldn't be possible");
    }

    public int getPrevPage() {
        for (Pageset pageset : pagesets) {
            for (int i = 0; i < pageset.pages.length; i++) {
                if (pageset.pages[i].id == currentPage.id) {
                    // From the first page of a pageset it goes to the main page.
                    return i - 1 >= 0 ? pageset.pages[i - 1].id : getMainPage();
                }
            }
        }
        throw new IllegalArgumentException("page id not found, this shouldn't be possible");
    }

    public int getLastPage() {
        int result = 0;
        try {
            // The first pop removes the current page and the second yields the previous one. With
            // history [x, y, z] this returns y and leaves [x], and the caller's setCurrentPage(y)
            // pushes y again. With fewer than two entries the main page is returned.
            history.pop();
            result = history.pop().id;
        } catch (EmptyStackException exc) {
            result = getMainPage();
        }
        return result;
    }

    public boolean isSplashPage() {
        return isSplashPage(currentPage.id);
    }

    public boolean isSplashPage(int page) {
        // A single introduction page is never a splash page; it needs at least one page after it
        // to advance to.
        return pagesets[0].pages.length > 1 && pagesets[0].pages[0].id == page;
    }

    public boolean isIntroductionPage() {
        return isIntroductionPage(currentPage.id);
    }

    /**
     * True for any page in pageset 0, found by a linear search.
     */
    public boolean isIntroductionPage(int page) {
        boolean result = false;
        for (Page p : pagesets[0].pages) {
            if (p.id == page) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean isTest() {
        return test;
    }

    public boolean isTrial() {
        return trial;
    }
}
