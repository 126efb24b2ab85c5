/*
 * Keeps the workbook drawn on a page in that page's cache as a serialized string, one entry per
 * set of page-dimension member ids. Later requests load the workbook to find or update cells.
 * Every key written is also recorded in one comma-separated list, so destroy can remove all of
 * them. The key is fixed in the constructor, so an instance only ever reads and writes one
 * workbook. Cells can be found only after bufferBook has stored one.
 */
package kd.tmc.fpm.cache.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

/**
 * 页面工作簿缓存：把页面上绘制的工作簿保存在该页面的页面缓存中，供之后的请求按行列查找、更新单元格。
 * 同一页面按页面维度成员区分工作簿：页面维度成员不同，缓存的是不同的工作簿。
 * 缓存名与调用方法只用于日志，不参与缓存键。
 */
public class PageBookCacheImpl {

    private static final Log logger = LogFactory.getLog(PageBookCacheImpl.class);

    // 工作簿缓存键前缀
    private static final String BOOK_KEY_PREFIX = "fpm_page_book_";
    // 本页面用过的工作簿缓存键，逗号分隔，销毁时逐个移除
    private static final String BOOK_KEYS = "fpm_page_book_keys";

    /**
     * Cache of the page whose id was given to the constructor.
     */
    private final IPageCache pageCache;

    private final String cacheName;

    private final String methodName;

    /**
     * Fixed for the life of the instance; every read and write uses this key.
     */
    private final String bookKey;

    /**
     * @param pageId 页面 id
     * @param cacheName 缓存名，用于日志
     * @param methodName 调用方法，用于日志
     * @param pageDimMemberIds 当前页面维度成员 id
     */
    public PageBookCacheImpl(String pageId, String cacheName, String methodName, List<Long> pageDimMemberIds) {
        this.pageCache = new PageCache(pageId);
        this.cacheName = cacheName;
        this.methodName = methodName;
        // Ids are joined with underscores, so [11, 12] gives fpm_page_book_11_12; a null or empty
        // list gives the bare prefix.
        String members = pageDimMemberIds == null ? "" : pageDimMemberIds.stream()
                .map(String::valueOf).collect(Collectors.joining("_"));
        this.bookKey = BOOK_KEY_PREFIX + members;
    }

    /**
     * 缓存工作簿，替换之前缓存的同一页面维度成员的工作簿。
     *
     * @param book 工作簿
     */
    public void bufferBook(Book book) {
        if (book == null) {
            // A null book clears the stored workbook, but its key stays in the key list.
            pageCache.remove(bookKey);
            return;
        }
        pageCache.put(bookKey, FpmSerializeUtil.serialize(book));
        // The key is recorded after the put, so destroy can later find it.
        rememberKey();
        log("bufferBook");
    }

    /**
     * 按行列取缓存工作簿中的单元格。
     *
     * @return 单元格；没有缓存工作簿或该位置没有单元格时为 null
     */
    public Cell getCellByRowAndCol(int row, int col) {
        // Each call deserializes a fresh copy, so changes to the returned cell do not reach the
        // cache; updateBook writes changes back.
        Book book = loadBook();
        if (book == null || book.getSheet() == null) {
            return null;
        }
        return book.getSheet().findCellByCoord(row, col);
    }

    /**
     * 用更新后的单元格更新缓存工作簿中同一位置的单元格：显示值、值、新值，
     * 以及更新带来的样式、锁定、类型和显示类型；跨度、层级、维度等结构信息保持不变。
     * 缓存工作簿中没有的位置不处理。
     *
     * @param cells 更新后的单元格
     */
    public void updateBook(List<Cell> cells) {
        Book book = loadBook();
        // A null cell list is treated like a missing workbook: only a warning, nothing written.
        if (book == null || book.getSheet() == null || cells == null) {
            logger.warn(String.format("%s-%s: 页面没有缓存的工作簿，不更新。", cacheName, methodName));
            return;
        }
        Sheet sheet = book.getSheet();
        List<Cell> missing = new ArrayList<>();
        for (Cell cell : cells) {
            if (cell == null) {
                continue;
            }
            // Cells are matched by row and column only.
            Cell origin = sheet.findCellByCoord(cell.getRow(), cell.getCol());
            if (origin == null) {
                missing.add(cell);
                continue;
            }
            // These three values are always copied, even when null; the four below are copied only
            // when the new cell sets them.
            origin.setDisplayValue(cell.getDisplayValue());
            origin.setValue(cell.getValue());
            origin.setNewValue(cell.getNewValue());
            if (cell.getStyleInfo() != null) {
                origin.setStyleInfo(cell.getStyleInfo());
            }
            if (cell.isLock() != null) {
                origin.setLock(cell.isLock());
            }
            if (cell.getCellType() != null) {
                origin.setCellType(cell.getCellType());
            }
            if (cell.getDisplayType() != null) {
                origin.setDisplayType(cell.getDisplayType());
            }
        }
        // Cells with no matching position are logged together and skipped, and the rest are still
        // saved.
        if (!missing.isEmpty()) {
            logger.warn(String.format("%s-%s: 缓存的工作簿中没有这些单元格，不更新：%s", cacheName, methodName, missing));
        }
        // 单元格对象在工作表的列表与行列坐标中是同一个，修改后整体写回
        pageCache.put(bookKey, FpmSerializeUtil.serialize(book));
        log("updateBook");
    }

    /**
     * 移除本页面缓存的所有工作簿。
     */
    public void destroy() {
        // Every key this page recorded is removed, whatever member ids they were built from.
        String keys = pageCache.get(BOOK_KEYS);
        if (keys != null) {
            // Splitting an empty string yields one empty element, which the filter drops.
            Arrays.stream(keys.split(",")).filter(Objects::nonNull).filter(o -> !o.isEmpty()).forEach(pageCache::remove);
        }
        // The instance's own key is removed as well, even when it was never recorded.
        pageCache.remove(bookKey);
        pageCache.remove(BOOK_KEYS);
        log("destroy");
    }

    private Book loadBook() {
        // A missing entry means nothing was buffered or it was removed; callers get null.
        String json = pageCache.get(bookKey);
        if (json == null) {
            return null;
        }
        return FpmSerializeUtil.deserialize(json, Book.class);
    }

    private void rememberKey() {
        String keys = pageCache.get(BOOK_KEYS);
        // Appends bookKey only when it is absent, so buffering a workbook again does not grow the
        // list; with a key already listed, a new key is added after a comma.
        if (keys == null || keys.isEmpty()) {
            pageCache.put(BOOK_KEYS, bookKey);
        } else if (!Arrays.asList(keys.split(",")).contains(bookKey)) {
            pageCache.put(BOOK_KEYS, keys + "," + bookKey);
        }
    }

    private void log(String action) {
        logger.info(String.format("%s-%s: %s %s", cacheName, methodName, action, bookKey));
    }
}
