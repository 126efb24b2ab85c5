/*
 * Generates the period-dimension members of a planning model for one or more years and saves them
 * as fpm_member records. An instance built with a PeriodParamInfo acts as an unsaved root.
 * createTree(int,int) skips each year for which validate finds members, and createTree(int) turns
 * the enabled period kinds into bit flags, calling the private builder once per kind so each kind
 * gets its own tree with a year node on top. The builder makes one list of nodes per level,
 * coarsest first. setHierarchy links each list to the one before it by date, and initToDyna copies
 * every node's fields by reflection into a DynamicObject before one batch save. Child nodes carry
 * no PeriodParamInfo, so the root's paramInfo and dimension drive every node's numbers, names and
 * saved values.
 */
package kd.tmc.fpm.formplugin.period;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.WeekEnum;
import kd.tmc.fpm.common.utils.DateTimeUtil;
import kd.tmc.fpm.common.utils.GlobalIdUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Each instance is one period member node. The root instance, made with paramInfo, runs the build
 * and serves as the parent of the top-level nodes, but it is never converted or saved itself.
 */
public class PeriodMemTree {

    private static final Log logger = LogFactory.getLog(PeriodMemTree.class);

    /**
     * 
     * 子节点集合
     */
    private List<PeriodMemTree> children = new ArrayList<>();

    /**
     * Generated when the object is created. initToDyna copies it into the record's id property,
     * setParent stores it as the parent value of a node's children, and setParent compares it with
     * the root's id to recognise top-level nodes.
     */
    private Long id = GlobalIdUtil.genGlobalLongId();

    /**
     * 节点名称
     */
    private String name;
    /**
     * 编码
     */
    private String number;
    /**
     * 状态
     */
    private String status;
    /**
     * 创建人
     */
    private Long creator;
    /**
     * 是否启用
     */
    private String enable;
    
    /**
     * 报告类型
     */
    private Long reporttype;
    
    /**
     * 时段类型
     */
    private String periodtype;
    /**
     * 父节点, 根节点为 0
     */
    private Long parent = 0L;
    /**
     * 是否叶子节点
     */
    private Boolean isleaf = true;
    /**
     * 层级
     */
    private int level = 0;
    /**
     * 长编码
     */
    private String longnumber;
    /**
     * 
     * 开始日期
     */
    private Date startdate;
    /**
     * 结束日期
     */
    private Date enddate;
    /**
     * These fields, like the documented ones above, keep the lower-case names of fpm_member
     * properties, because initToDyna sets each property by the field's name.
     */
    private Date createTime;
    /**
     * Holds the build settings: which levels exist and how they nest, the model, the report type
     * and the custom week start day. Only the root holds it, since genTree does not pass it on,
     * and initToDyna skips it.
     */
    private PeriodParamInfo paramInfo;
    private String dimtype;
    private Long bodysystem;
    /**
     * Set on the root only. When it is null, validate reports no existing year, and initToDyna
     * writes the root's value onto every saved member.
     */
    private Long dimension;
    private Date modifytime;
    private Long modifier;
    private int year;
    /**
     * Ordering value within a level. Year nodes use year*100 plus the prefix position, weeks of
     * the year use their index, months use their number, and month-based levels use month*100 plus
     * a sub-index.
     */
    private Long serial;
    /**
     * Entity in which every member is created, checked for existing years, and saved.
     */
    private static final String PERIODMEMBER = "fpm_member";
    
    /**
     * The tree's prefix leads the year segment of every number in that tree, e.g. M_Y2024 for the
     * month tree. Lower segments use the fixed prefixes in getTreeNumber instead.
     */
    public static final String PREFIX_Y  = "Y";
    public static final String PREFIX_HY = "HY";
    public static final String PREFIX_SE = "Q";
    public static final String PREFIX_M  = "M";
    public static final String PREFIX_TD = "TD";
    public static final String PREFIX_MW = "MW";
    public static final String PREFIX_YW = "YW";
    public static final String PREFIX_D  = "D";
    /**
     * A prefix's position in this list is part of its year node's serial, which gives the year
     * node of each kind a different serial within the same year.
     */
    private static final List<String> PREFIX_LIST = Arrays.asList(PREFIX_Y, PREFIX_HY, PREFIX_SE, PREFIX_M, PREFIX_TD, PREFIX_MW, PREFIX_YW, PREFIX_D);
    /**
     * 各个时段的标志
     */
    private static final int FLAG_YEAR       = 1 << 28;  // 有年
    /**
     * Each flag is a separate bit, so one int can hold any set of levels. The builder tests each
     * with (flag & X) == X, while getTreeNumber and getTreeName switch on a single flag to pick a
     * format.
     */
    private static final int FLAG_WEEK_YEAR  = 1 << 25;  // 有年中的周
    private static final int FLAG_HALF_YEAR  = 1 << 24;  // 有半年
    private static final int FLAG_QUARTER    = 1 << 20;  // 有季度
    private static final int FLAG_MONTH      = 1 << 16;  // 有月
    private static final int FLAG_TENDAYS    = 1 << 12;  // 有旬
    private static final int FLAG_WEEK_MONTH = 1 << 8;   // 有月中的周
    private static final int FLAG_DAY        = 1 << 4;   // 有天
    /**
     * Used by genTree for child nodes, which get no paramInfo. The build methods read paramInfo,
     * so they run on a root made with the other constructor.
     */
    public PeriodMemTree() {
    }

    public PeriodMemTree(PeriodParamInfo paramInfo) {
        this.paramInfo = paramInfo;
    }

    /**
     * Maps one node onto a new fpm_member object by walking the declared fields of the node's
     * class and its superclasses and setting the property of the same name for each field. Any
     * exception is rethrown as a KDBizException that carries only its message.
     */
    public DynamicObject initToDyna(PeriodMemTree treeList) {

        DynamicObject periodObj = BusinessDataServiceHelper.newDynamicObject(getDynaEntityname());

        Class<?> clazz = treeList.getClass();
        try {
            while (clazz != Object.class) {
                Field fies[] = clazz.getDeclaredFields();
                for (Field fie : fies) {
                    // Synthetic and static fields (flags, prefixes, logger, entity name) are not
                    // member data.
                    if (fie.isSynthetic())
                        continue;

                    if (Modifier.isStatic(fie.getModifiers()))
                        continue;

                    ReflectionUtils.makeAccessible(fie);
                    String fiename = fie.getName();
                    // children and paramInfo hold in-memory links rather than stored values;
                    // serialVersionUID and this$0 are also excluded by name.
                    if(fiename.equals("children") || fiename.equals("paramInfo") || fiename.equals("serialVersionUID") || fiename.equals("this$0")){
                        continue;
                    }
                    
                    periodObj.set(fiename, fie.get(treeList));
                }
                clazz = clazz.getSuperclass();
            }
            
            // The value comes from this object, the root, not from the node. genTree never sets
            // dimension on a node, so every member saved in a build gets the root's dimension.
            periodObj.set("dimension",this.dimension);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }

        return periodObj;
    }

    /**
     * 创建树
     * 
     * @param year
     *            起始年
     * @param presetYear
     *            预制年
     */
    public Pair<String, String> createTree(int year, int presetYear) {
        // Successful years are joined with no separator and skipped years with commas. For
        // example, year 2024 and presetYear 3 with 2025 already present gives ("[FY2024][FY2026]",
        // "[FY2025]").
        StringJoiner successYear = new StringJoiner("");
        StringJoiner errorYear = new StringJoiner(",");
        // A presetYear of zero or less runs no iteration and returns two empty strings.
        for (int i = year; i < year + presetYear; i++) {
            if (validate(i)) {
                errorYear.add(String.format("[FY%s]", i));
                continue;
            }
            // Each year's members are built and saved inside createTree(int) before the next year
            // is checked.
            createTree(i);
            successYear.add(String.format("[FY%s]", i));
        }
        return Pair.of(successYear.toString(), errorYear.toString());
    }

    /**
     * 校验是否已经存在当年的时间维。
     * 当年的时间维作为该模型下的该年度是否已经生成过时间维度的标识
     * 若该模型下存在当年的tree，则不允许生成
     * @param year 当前年
     * @return 是否存在时间维
     */
    private boolean validate(int year) {
        // With no dimension on the root the check is skipped and every year counts as new.
        if(getDimension() == null) {  // 校验是否存在时间维
            return false;
        }

        // Members are matched on model, period dimension type, report type and year, the same
        // values genTree writes. A member of that year from any period kind therefore blocks the
        // whole year.
        QFilter modelQFilter = new QFilter("bodysystem", "=", Long.valueOf(this.paramInfo.getModel())).and("dimtype", "=", DimsionEnums.PERIOD.getNumber());
        QFilter reportQFilter = new QFilter("reporttype", "=", this.paramInfo.getReportType());
        QFilter yearQFilter = new QFilter("year", "=", year);  // 当年
        return TmcDataServiceHelper.exists(PERIODMEMBER, new QFilter[]{modelQFilter, reportQFilter, yearQFilter});
    }

    /**
     * 根据年创建树
     * 
     * @param year
     *            年份
     */
    public void createTree(int year) {
        // flag(标识，用于判断是否存在某个时段)
        if (this.paramInfo.isHasYear()) {  // 有年
            // Each enabled kind becomes its own tree. The flag names every level the tree
            // contains, and the prefix leads all its numbers.
            int flag = FLAG_YEAR  // 有年标识
                    ;
            createTree(year, flag, PREFIX_Y);
        }

        if (this.paramInfo.isHasHalfYear()) {  // 有半年
            // Like every kind below, the flag starts with FLAG_YEAR, so each tree has a year node
            // on top. The optional settings only add levels between the year and the kind's own
            // level.
            int flag = FLAG_YEAR  // 有年(默认search)
                    | FLAG_HALF_YEAR  // 加上半年标志
                    ;
            if (this.paramInfo.isYearInHYear()) {   // 年在半年内
                flag = flag | FLAG_YEAR;                // 有年
            }
            createTree(year, flag, PREFIX_HY);
        }

        if (this.paramInfo.isHasQuarter()) {  // 有季度
            int flag = FLAG_YEAR  // 有年(默认search)
                    | FLAG_QUARTER  // 加上季度标志
                    ;
            // The half-year setting adds a level between year and quarter. Quarter numbers carry a
            // half-year segment whether or not that level is built.
            if (this.paramInfo.isHalfYearInQuarter()) {  // 半年在季度内
                flag = flag | FLAG_HALF_YEAR;                // 有半年
            }
            if (this.paramInfo.isYearInQuarter()) {  // 年在季度内
                flag = flag | FLAG_YEAR;                // 有年
            }
            createTree(year, flag, PREFIX_SE);
        }

        if (this.paramInfo.isHasMonth()) {  // 有月
            int flag = FLAG_YEAR  // 有年(默认search)
                    | FLAG_MONTH  // 加上月标志
                    ;
            // Any mix of half-year and quarter can sit between year and month. The builder orders
            // them half-year, quarter, month, and setHierarchy hangs each under the level just
            // above.
            if (this.paramInfo.isQuarterinMonth()) {  // 季度在月内
                flag = flag | FLAG_QUARTER;              // 有季度
            }
            if (this.paramInfo.isHalfyearinMonth()) {  // 半年在月内
                flag = flag | FLAG_HALF_YEAR;               // 有半年
            }
            if (this.paramInfo.isYearInMonth()) {  // 年在月内
                flag = flag | FLAG_YEAR;               // 有年
            }
            createTree(year, flag, PREFIX_M);
        }

        if (this.paramInfo.isHastenDay()) {  // 有旬
            int flag = FLAG_YEAR  // 有年(默认search)
                    | FLAG_TENDAYS  // 加上tendays标志
                    ;
            // With the month level off, the ten-day periods hang directly off the year node.
            if (this.paramInfo.isMonthInTenday()) {  // 月在旬内
                flag = flag | FLAG_MONTH;                // 有月
            }
            createTree(year, flag, PREFIX_TD);
        }

        // Weeks of the year hang directly off the year. Their boundaries follow paramInfo's custom
        // start day.
        if (this.paramInfo.isHasYearWeek()) {  // 有年中周
            int flag = FLAG_YEAR  // 有年(默认search)
                    | FLAG_WEEK_YEAR  // 添加周
                    ;
            createTree(year, flag, PREFIX_YW);
        }

        if (this.paramInfo.isHasMonthWeek()) {  // 有月中周
            int flag = FLAG_YEAR  // 有年(默认search)
                    | FLAG_WEEK_MONTH  // 有周
                    ;
            // Without the month level, every month's weeks hang directly off the year node.
            if (this.paramInfo.isMonthInMonthWeek()) {  // 月在周内
                flag = flag | FLAG_MONTH;                   // 有月
            }
            createTree(year, flag, PREFIX_MW);
        }

        if (this.paramInfo.isHasDay()) {  // 有天
            int flag = FLAG_DAY  // search day
                    | FLAG_YEAR
                    ;
            // Days get at most one of year-week, month-week or ten-day as an intermediate level,
            // tested in that order. Month is added only alongside month-week or ten-day, or on its
            // own when none of the three is chosen.
            if (this.paramInfo.isYearWeekInDay()) {  // 年中周在日内
                flag = flag | FLAG_WEEK_YEAR;  // 周标志
            } else if (this.paramInfo.isMonthWeekInDay()) {  // 月中周在日内
                flag = flag | FLAG_WEEK_MONTH;  // 周标志
                if (this.paramInfo.isMonthInDay()) {  // 月在日内
                    flag = flag | FLAG_MONTH;            // 月标志
                }
            } else if (this.paramInfo.isTenDayInDay()) {  // 旬在日内
                flag = flag | FLAG_TENDAYS;  // 旬标志
                if (this.paramInfo.isMonthInDay()) {  // 月在日内
                    flag = flag | FLAG_MONTH;            // 月标志
                }
            } else if (this.paramInfo.isMonthInDay()) {  // 月在日内
                flag = flag | FLAG_MONTH;            // 月标志
            }
            createTree(year, flag, PREFIX_D);
        }
    }

    /**
     * Builds, links and saves every member of one kind's tree for one year. Levels are appended to
     * treeList in a fixed order: year, year-week, half-year, quarter, month, month-week, ten-day,
     * day. setHierarchy treats each list as the children of the list just before it, so this order
     * is what nests them.
     */
    private void createTree(int year, int flag, String prefix) {

        // 存放列表。
        List<List<PeriodMemTree>> treeList = new ArrayList<>(10);

        // 当前时段列表
        // 添加每年
        if ((flag & FLAG_YEAR) == FLAG_YEAR) {  // 当前有年

            List<PeriodMemTree> currTreeList = new ArrayList<>(10);

            // Example: 2024 in the quarter tree (prefix Q, index 2) gives 2024*100+2+1 = 202403.
            int seq = year * 100 + PREFIX_LIST.indexOf(prefix) + 1;  // 年year
            String name = getTreeName(FLAG_YEAR, year);  // 2020年
            String number = getTreeNumber(prefix, FLAG_YEAR, year);  // Y_Y2020
            // The whole year, January 1 to December 31, has period type Y whatever the tree's
            // prefix. Its number is e.g. Y_Y2024.
            PeriodMemTree tree = genTree(name, number, "Y", year, 1, 1, 12, 31, seq); // 1.1~12.31
            currTreeList.add(tree);

            treeList.add(currTreeList);
        }

        // 添加年中每周
        if ((flag & FLAG_WEEK_YEAR) == FLAG_WEEK_YEAR) {  // 当前有年中周

            List<PeriodMemTree> currTreeList = new ArrayList<>(10);
            // getWeekVal and getPreWeekVal are compared with Calendar.DAY_OF_WEEK values, so they
            // use its numbering from Sunday=1 to Saturday=7.
            WeekEnum customStartNode = paramInfo.getStartNode();
            Calendar calendar = Calendar.getInstance();
            calendar.setFirstDayOfWeek(customStartNode.getWeekVal());
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                // If parsing fails, the error is logged and the calendar keeps the current time
                // instead of January 1.
                calendar.setTime(sdf.parse(String.format("%d-01-01", year)));
            } catch (ParseException ignore) {
                logger.error("时间设置异常：", ignore);
            }
            // December always has 31 days, so a fixed year-end day is enough to detect the last
            // week.
            int yearLastDay = 31;
            int seq;
            int month;
            int startDay;
            int endDay;
            int idx = 1;
            while (true) {
                month = calendar.get(Calendar.MONTH) + 1;
                startDay = calendar.get(Calendar.DATE);
                // The first week runs from January 1 to the day before the next custom start day.
                // With weeks starting Monday (2) and January 1 on a Wednesday (4), it adds 6-(4-2)
                // = 4 days and ends on Sunday the 5th. If January 1 is the day before the start
                // day, 7 days are added, so that lone day joins the following week and the first
                // week runs from the 1st to the 8th.
                if (idx == 1) {  // 第一周可能不足7天
                    // 从年初开始到自定义结束日期
                    // 获取当前是星期几
                    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                    // 如果是自定义开始日的前一天
                    if (dayOfWeek == customStartNode.getPreWeekVal()) {
                        // 则结束日在本周+7天
                        calendar.add(Calendar.DATE, 7);
                    } else if (dayOfWeek >= customStartNode.getWeekVal()) {  // 如果当前星期在自定义开始星期及之后
                        int interval = 6 - (dayOfWeek - customStartNode.getWeekVal());
                        // 当前日期加上偏差天数，得到自定义结束日
                        calendar.add(Calendar.DATE, interval);
                    } else if (dayOfWeek < customStartNode.getWeekVal()) {// 如果当前星期在自定义开始日之前
                        // Example with weeks starting Wednesday (4): a Monday (2) adds (4-1)-2 = 1
                        // day, so the first week ends on Tuesday.
                        int interval = (customStartNode.getWeekVal() - 1) - dayOfWeek;
                        // 当前日期加上偏差天数，得到自定义结束日
                        calendar.add(Calendar.DATE, interval);
                    }
                    // The calendar moves on to the next week's first day, which the following pass
                    // reads as its startDay.
                    endDay = calendar.get(Calendar.DATE);
                    // 同时获取下一周开始日
                    calendar.add(Calendar.DATE, 1);
                } else {
                    // 如果剩余不超过8天，则直接取到年末
                    if (month == 12 && (startDay + 7) >= yearLastDay) {
                        // From a start of December 24 onward, the rest of the year (at most 8
                        // days) becomes the last week; e.g. a week starting on the 25th runs to
                        // the 31st. The calendar is not moved because the loop stops below.
                        endDay = yearLastDay;
                    } else {
                        // 否则，取6天之后
                        calendar.add(Calendar.DATE, 6);
                        // Ordinary weeks take 7 days. When a week crosses into the next month,
                        // endDay is smaller than startDay (e.g. January 29 to 4), and genTree
                        // moves the end into the following month.
                        endDay = calendar.get(Calendar.DATE);
                        calendar.add(Calendar.DATE, 1);
                    }
                }
                seq = idx;
                // Example: week 3 of 2024 is named 2024年03周 and numbered YW_Y2024.YW03, or
                // YW_FY2024.YW03 when getTreeNumber picks _FY.
                String name = getTreeName(FLAG_YEAR, year) + getTreeName(FLAG_WEEK_YEAR, idx);
                String number = getTreeNumber(prefix, FLAG_YEAR, year) + "."+ getTreeNumber(prefix, FLAG_WEEK_YEAR, idx);
                PeriodMemTree tree = genTree(name, number, "YW", year, month, startDay, month, endDay, seq);
                currTreeList.add(tree);
                // The loop stops once a week ends on December 31.
                if (month == 12 && endDay == yearLastDay) {
                    break;
                }
                idx++;
            }

            treeList.add(currTreeList);
        }

        // 添加每半年
        if ((flag & FLAG_HALF_YEAR) == FLAG_HALF_YEAR) {  // 当前有半年

            List<PeriodMemTree> currTreeList = new ArrayList<>();

            // Half-years are fixed: January 1 to June 30 and July 1 to December 31, with serials 1
            // and 2. Their numbers use the HF segment, e.g. HY_Y2024.HF02.
            String name = getTreeName(FLAG_YEAR, year) + getTreeName(FLAG_HALF_YEAR, 1);
            String number = getTreeNumber(prefix, FLAG_YEAR, year) + "."+ getTreeNumber(prefix, FLAG_HALF_YEAR, 1);
            currTreeList.add(genTree(name, number, "HY", year, 1, 1, 6, 30, 1));

            name = getTreeName(FLAG_YEAR, year) + getTreeName(FLAG_HALF_YEAR, 2);
            number = getTreeNumber(prefix, FLAG_YEAR, year) + "."+ getTreeNumber(prefix, FLAG_HALF_YEAR, 2);
            currTreeList.add(genTree(name, number, "HY", year, 7, 1, 12, 31, 2));

            treeList.add(currTreeList);
        }

        if ((flag & FLAG_QUARTER) == FLAG_QUARTER) {  // 当前有季度

            List<PeriodMemTree> currTreeList = new ArrayList<>();

            // Each quarter's number includes its half-year: quarters 1 and 2 fall under HF01, and
            // 3 and 4 under HF02. An example is Q_Y2024.HF02.Q03, even when the tree has no
            // half-year level.
            String name = getTreeName(FLAG_YEAR, year) + getTreeName(FLAG_QUARTER, 1);  // 在name中，加上年
            String number = getTreeNumber(prefix, FLAG_YEAR, year) + "."
                    + getTreeNumber(prefix, FLAG_HALF_YEAR, 1) + "."
                    + getTreeNumber(prefix, FLAG_QUARTER, 1);
            currTreeList.add(genTree(name, number, "Q", year, 1, 1, 3, 31, 1));  // 添加季度

            name = getTreeName(FLAG_YEAR, year) + getTreeName(FLAG_QUARTER, 2);
            number = getTreeNumber(prefix, FLAG_YEAR, year) + "."
                    + getTreeNumber(prefix, FLAG_HALF_YEAR, 1) + "."
                    + getTreeNumber(prefix, FLAG_QUARTER, 2);
            currTreeList.add(genTree(name, number, "Q", year, 4, 1, 6, 30, 2));

            name = getTreeName(FLAG_YEAR, year) + getTreeName(FLAG_QUARTER, 3);
            number = getTreeNumber(prefix, FLAG_YEAR, year) + "."
                    + getTreeNumber(prefix, FLAG_HALF_YEAR, 2) + "."
                    + getTreeNumber(prefix, FLAG_QUARTER, 3);
            currTreeList.add(genTree(name, number, "Q", year, 7, 1, 9, 30, 3));

            name = getTreeName(FLAG_YEAR, year) + getTreeName(FLAG_QUARTER, 4);
            number = getTreeNumber(prefix, FLAG_YEAR, year) + "."
                    + getTreeNumber(prefix, FLAG_HALF_YEAR, 2)+ "."
                    + getTreeNumber(prefix, FLAG_QUARTER, 4);
            currTreeList.add(genTree(name, number, "Q", year, 10, 1, 12, 31, 4));

            treeList.add(currTreeList);
        }

        // 添加每月
        if ((flag & FLAG_MONTH) == FLAG_MONTH) {

            List<PeriodMemTree> currTreeList = new ArrayList<>(10);

            // The calendar here only steps by months. Each month's last day comes from
            // getMonthLastDay, so February and 30-day months end correctly.
            Calendar calendar = getYearFirstDayCalendar(year);

            // 如果没有超过这一年，则取值。
            while (calendar.get(Calendar.YEAR) == year) {

                // 取出月，结果从0开始。
                // 要+1
                int month = calendar.get(Calendar.MONTH) + 1;
                // 因为，每月日期不一样，所以，要直接判断三十号以及二十八日
                int endDay = getMonthLastDay(year, month - 1);  // 每月最后一天

                String name = getTreeName(FLAG_YEAR, year) + getTreeName(FLAG_MONTH, month);
                // The quarter segment is ceil(month/3), worked out in double so that it rounds up.
                // For example, May gives ceil(5/3.0) = 2, producing M_Y2024.Q02.M05.
                String number = getTreeNumber(prefix, FLAG_YEAR, year) + "."
                        + getTreeNumber(prefix, FLAG_QUARTER, (int)Math.ceil(month / ((double)3))) + "."
                        + getTreeNumber(prefix, FLAG_MONTH, month);
                // Serial is the month number, 1 to 12.
                PeriodMemTree tree = genTree(name, number, "M", year, month, 1, month, endDay, month);
                currTreeList.add(tree);
                calendar.add(Calendar.MONTH, 1);  // 向月初进位
            }

            treeList.add(currTreeList);
        }
        
        // 添加每个月的每周
        if ((flag & FLAG_WEEK_MONTH) == FLAG_WEEK_MONTH) {

            List<PeriodMemTree> currTreeList = new ArrayList<>(10);

            // This calendar steps month by month. A separate calendar, set each month to day 1
            // with the custom first weekday, walks that month's weeks.
            Calendar calendar = getYearFirstDayCalendar(year);  // 当前年首日日历

            WeekEnum customStartNode = paramInfo.getStartNode();
            // 如果没有超过这一年，则取值。
            while (calendar.get(Calendar.YEAR) == year) {

                // 取出月，结果从0开始。
                // 要+1
                int month = calendar.get(Calendar.MONTH) + 1;  // 当前月
                // 因为，每月日期不一样，所以，要直接判断三十号以及二十八日
                int monthLastDay = getMonthLastDay(year, month - 1);  // 当前月最后一天

                Calendar inMonthCalendar = Calendar.getInstance();
                inMonthCalendar.setFirstDayOfWeek(customStartNode.getWeekVal());
                // 每月都从当月1日开始算。
                inMonthCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
                int startDay;
                int endDay;
                int seq;
                int idx = 1;// 周从1周开始
                while (true) {
                    startDay = inMonthCalendar.get(Calendar.DATE);
                    // The first-week rule is the same as for weeks of the year, but it is counted
                    // from the 1st of each month, so every month starts again at week 1. A month
                    // that begins on the day before the start day gets a first week from the 1st
                    // to the 8th.
                    if (idx == 1) {        // 第一周可能不足7天，需要取得剩下天数。
                        // 第一周，从当天到自定义结束日
                        int dayOfWeek = inMonthCalendar.get(Calendar.DAY_OF_WEEK);
                        if (dayOfWeek == customStartNode.getPreWeekVal()) { // 自定义开始日的前一天
                            // 则结束日在本周+7天
                            inMonthCalendar.add(Calendar.DATE, 7);
                        } else if (dayOfWeek >= customStartNode.getWeekVal()) { // 如果当前星期在自定义开始星期及之后
                            int interval = 6 - (dayOfWeek - customStartNode.getWeekVal());
                            // 当前日期加上偏差天数，得到自定义结束日
                            inMonthCalendar.add(Calendar.DATE, interval);
                        } else if (dayOfWeek < customStartNode.getWeekVal()) {// 如果当前星期在自定义开始日之前
                            int interval = (customStartNode.getWeekVal() - 1) - dayOfWeek;
                            // 当前日期加上偏差天数，得到自定义结束日
                            inMonthCalendar.add(Calendar.DATE, interval);
                        }
                        endDay = inMonthCalendar.get(Calendar.DATE); // 第一周的最后一日
                        inMonthCalendar.add(Calendar.DATE, 1);  // 计算下一周的开始日
                    } else {
                        // 如果剩余不超过8天，则直接取到月末
                        if ((startDay + 7) >= monthLastDay) {
                            // When 8 or fewer days remain, the week runs to month end; in a 31-day
                            // month, a week starting on the 24th becomes the 24th to the 31st.
                            // Weeks of a month therefore never cross into the next month.
                            endDay = monthLastDay;
                        } else {
                            inMonthCalendar.add(Calendar.DATE, 6);
                            endDay = inMonthCalendar.get(Calendar.DATE);
                            inMonthCalendar.add(Calendar.DATE, 1);
                        }
                    }
                    // Serial is month*100 + week, e.g. 302 for week 2 of March, whose number is
                    // MW_Y2024.M03.MW02.
                    seq =  month * 100 + idx;
                    String name = getTreeName(FLAG_YEAR, year) + getTreeName(FLAG_MONTH, month) + getTreeName(FLAG_WEEK_MONTH, idx);
                    String number = getTreeNumber(prefix, FLAG_YEAR, year) + "."
                            + getTreeNumber(prefix, FLAG_MONTH, month) + "."
                            + getTreeNumber(prefix, FLAG_WEEK_MONTH, idx);
                    PeriodMemTree tree = genTree(name, number, "MW", year, month, startDay, month, endDay, seq);
                    currTreeList.add(tree);
                    // The loop ends once a week reaches the month's last day. Every other pass
                    // leaves the calendar on the next week's first day.
                    if (endDay == monthLastDay)
                        break;
                    idx++;
                }
                calendar.add(Calendar.MONTH, 1);  // 进一位
            }

            treeList.add(currTreeList);
        }

        // 添加旬
        if ((flag & FLAG_TENDAYS) == FLAG_TENDAYS) {

            List<PeriodMemTree> currTreeList = new ArrayList<>(10);

            Calendar calendar = getYearFirstDayCalendar(year);

            // 如果没有超过这一年，则取值。
            while (calendar.get(Calendar.YEAR) == year) {
                // 结果从0开始
                int month = calendar.get(Calendar.MONTH) + 1;

                // 上旬
                String name = getTreeName(FLAG_YEAR, year) + getTreeName(FLAG_MONTH, month) + getTreeName(FLAG_TENDAYS, 1);
                String number = getTreeNumber(prefix, FLAG_YEAR, year) + "."
                        + getTreeNumber(prefix, FLAG_MONTH, month) + "."
                        + getTreeNumber(prefix, FLAG_TENDAYS, 1);
                // Ten-day periods run 1-10, 11-20 and 21 to month end, with serials month*100 + 1,
                // 2 and 3. For example, the last one of February 2024 runs from the 21st to the
                // 29th with serial 203.
                PeriodMemTree first = genTree(name, number, "TD", year, month, 1, month, 10, month * 100 + 1);
                currTreeList.add(first);

                // 中旬
                name = getTreeName(FLAG_YEAR, year) + getTreeName(FLAG_MONTH, month) + getTreeName(FLAG_TENDAYS, 2);
                number = getTreeNumber(prefix, FLAG_YEAR, year) + "."
                        + getTreeNumber(prefix, FLAG_MONTH, month) + "."
                        + getTreeNumber(prefix, FLAG_TENDAYS, 2);
                PeriodMemTree second = genTree(name, number, "TD", year, month, 11, month, 20, month * 100 + 2);
                currTreeList.add(second);

                // 下旬

                // 因为，每月日期不一样，所以，要直接判断三十号以及二十八日
                int lastDay = getMonthLastDay(year, month - 1);

                name = getTreeName(FLAG_YEAR, year) + getTreeName(FLAG_MONTH, month) + getTreeName(FLAG_TENDAYS, 3);
                number = getTreeNumber(prefix, FLAG_YEAR, year) + "."
                        + getTreeNumber(prefix, FLAG_MONTH, month) + "."
                        + getTreeNumber(prefix, FLAG_TENDAYS, 3);
                PeriodMemTree third = genTree(name, number, "TD", year, month, 21, month, lastDay, month * 100 + 3);
                currTreeList.add(third);
                calendar.add(Calendar.MONTH, 1);
            }

            treeList.add(currTreeList);
        }

        // 添加每天
        if ((flag & FLAG_DAY) == FLAG_DAY) {

            List<PeriodMemTree> currTreeList = new ArrayList<>(10);

            // There is one member per calendar day, stepped by the calendar, so February 29
            // appears only in leap years.
            Calendar calendar = getYearFirstDayCalendar(year);

            // 如果没有超过这一年，则继续加
            while (calendar.get(Calendar.YEAR) == year) {

                // 结果从0开始
                int month = calendar.get(Calendar.MONTH) + 1;

                // 取出日期
                int day = calendar.get(Calendar.DAY_OF_MONTH);  // day也是从1开始的

                String name = getTreeName(FLAG_YEAR, year) + getTreeName(FLAG_MONTH, month) + getTreeName(FLAG_DAY, day);
                String number = getTreeNumber(prefix, FLAG_YEAR, year) + "."
                        + getTreeNumber(prefix, FLAG_MONTH, month) + "."
                        + getTreeNumber(prefix, FLAG_DAY, day);
                // Serial is month*100 + day, e.g. 229 for February 29, numbered D_Y2024.M02.D29.
                // Day numbers always include a month segment, even when the tree has no month
                // level.
                PeriodMemTree tree = genTree(name, number, "D", year, month, day, month, day, month * 100 + day);

                currTreeList.add(tree);
                calendar.add(Calendar.DATE, 1);

            }

            treeList.add(currTreeList);
        }

        // Links must be set before conversion, because initToDyna copies parent, level, isleaf and
        // longnumber as they stand at that moment.
        setHierarchy(year, treeList);
        List<DynamicObject> periodObjs = treeList.stream()
                .flatMap(v -> v.stream()).map(v -> initToDyna(v))
                .collect(Collectors.toList());
        // All nodes of all levels in this tree are saved in one call.
        if(!CollectionUtils.isEmpty(periodObjs)) {
            SaveServiceHelper.save(periodObjs.toArray(new DynamicObject[periodObjs.size()]));
        }
    }

    /**
     * Gives every node of level i a parent from level i-1 by date. The first level hangs from this
     * root. For each later level, every day of the year is mapped to the previous-level node whose
     * range holds it, and each child is then looked up by its start date. The walk advances by at
     * most one parent per day, so parent lists need to be in date order and contiguous, as the
     * builder makes them.
     */
    private void setHierarchy(int year, List<List<PeriodMemTree>> treeList) {
        for (int i = 0; i < treeList.size(); i++) {
            List<PeriodMemTree> currTreeList = treeList.get(i);
            if (i == 0) {// 最顶层级
                for (PeriodMemTree currTree : currTreeList) {
                    // setParent sees this root and gives these nodes parent 0 and a longnumber
                    // that starts with the report type number.
                    setParent(this, currTree);
                }
            } else {
                List<PeriodMemTree> directPTreeList = treeList.get(i - 1);
                // 如果上一层级为空，则跳过
                if(directPTreeList.size() == 0) {
                    continue;
                }
                Map<String, PeriodMemTree> dateMap = new HashMap<>();
                // 取得当前年首日
                Calendar calendar = getYearFirstDayCalendar(year);
                int pTreeIdx = 0;
                PeriodMemTree pTree = directPTreeList.get(pTreeIdx);
                while (calendar.get(Calendar.YEAR) == year) {// 每天
                    Date curDate = calendar.getTime();
                    // When a date is past the current parent's end, the walk moves to the next
                    // parent. After the last parent it stops, leaving later dates unmapped.
                    if (pTree.getEndDate().compareTo(curDate) < 0) {// 如果当前上一层级的结束日期在当前日期之前，则换为下一个
                        if (pTreeIdx == directPTreeList.size() - 1) {
                            break;
                        }
                        pTree = directPTreeList.get(++pTreeIdx);
                    }
                    // Dates are keyed as DateTimeUtil.formatDate strings, the same form used for
                    // the child lookup below.
                    String dateStr = DateTimeUtil.formatDate(curDate);
                    dateMap.put(dateStr, pTree);
                    calendar.add(Calendar.DATE, 1);
                }

                // 循环赋值父节点
                for (PeriodMemTree currTree : currTreeList) {
                    // Only the start date decides the parent, so a child spanning two parents goes
                    // under the one holding its first day. A child with no match keeps its default
                    // links.
                    String dateStr = DateTimeUtil.formatDate(currTree.getStartDate());
                    PeriodMemTree matchedPTree = dateMap.get(dateStr);
                    if (matchedPTree != null) {
                        setParent(matchedPTree, currTree);
                    }
                }
            }
        }
    }

    /**
     * Builds one dot-separated segment of a member number, zero-padded to two digits: 2024 stays
     * 2024 and 3 becomes 03. Only the year segment uses the tree's prefix. The other segments use
     * fixed prefixes, with HF rather than HY for half-years.
     */
    private String getTreeNumber(String prefix, int flag, int val) {
        String valStr = String.format("%02d", val);
        // _Y is chosen when year, quarter or half-year is enabled, or when month is set to sit
        // under year, quarter or half-year; otherwise _FY is used. The choice depends only on
        // paramInfo, so it is the same for every tree in a build.
        String yearSign = (this.paramInfo.isHasYear() || this.paramInfo.isHasQuarter() || this.paramInfo.isHasHalfYear() || this.paramInfo.isYearInMonth() || this.paramInfo.isQuarterinMonth() || this.paramInfo.isHalfyearinMonth()) ? "_Y" : "_FY";
        switch (flag) {
            case FLAG_YEAR:
                return prefix + yearSign + valStr;
            case FLAG_WEEK_YEAR:
                return PREFIX_YW + valStr;
            case FLAG_HALF_YEAR:
                return "HF" + valStr;
            case FLAG_QUARTER:

                return PREFIX_SE + valStr;
            case FLAG_MONTH:
                return PREFIX_M + valStr;
            case FLAG_WEEK_MONTH:
                return PREFIX_MW + valStr;
            case FLAG_TENDAYS:
                return PREFIX_TD + valStr;
            case FLAG_DAY:
                return PREFIX_D + valStr;
            // Any flag other than the eight single levels has no segment and gives null.
            default:
                return null;
        }
    }

    /**
     * Returns the display text for one level, loaded through ResManager with the Chinese text as
     * default. Years, months and days keep their plain number (2024年, 3月, 9日), while weeks and
     * quarters are zero-padded (03周, 01季度). A half-year value other than 1 gives the second half,
     * and a ten-day value other than 1 or 2 gives the last part.
     */
    private String getTreeName(int flag, int val) {
        String valStr = String.format("%02d", val);
        switch (flag) {
            case FLAG_YEAR:
                return val + ResManager.loadKDString("年", "PeriodMemTree_0", "tmc-fpm-formplugin");
            case FLAG_WEEK_YEAR:
                return valStr + ResManager.loadKDString("周", "PeriodMemTree_1", "tmc-fpm-formplugin");
            case FLAG_HALF_YEAR:
                return (val == 1) ? ResManager.loadKDString("上半年", "PeriodMemTree_2", "tmc-fpm-formplugin") : ResManager.loadKDString("下半年", "PeriodMemTree_3", "tmc-fpm-formplugin");
            case FLAG_QUARTER:
                return valStr + ResManager.loadKDString("季度", "PeriodMemTree_4", "tmc-fpm-formplugin");
            case FLAG_MONTH:
                return val + ResManager.loadKDString("月", "PeriodMemTree_5", "tmc-fpm-formplugin");
            case FLAG_WEEK_MONTH:
                return valStr + ResManager.loadKDString("周", "PeriodMemTree_1", "tmc-fpm-formplugin");
            case FLAG_TENDAYS:
                return val == 1 ? ResManager.loadKDString("上旬", "PeriodMemTree_6", "tmc-fpm-formplugin") :
                       val == 2 ? ResManager.loadKDString("中旬", "PeriodMemTree_7", "tmc-fpm-formplugin") :
                                  ResManager.loadKDString("下旬", "PeriodMemTree_8", "tmc-fpm-formplugin");
            case FLAG_DAY:
                return val + ResManager.loadKDString("日", "PeriodMemTree_9", "tmc-fpm-formplugin");
            default:
                return null;
        }
    }

    /**
     * Attaches currTree under parent and derives its parent id, longnumber and level. The child's
     * longnumber extends the parent's, so parents are handled before their children, which
     * setParent's use in setHierarchy's level order ensures.
     */
    private void setParent(PeriodMemTree parent, PeriodMemTree currTree) {
        parent.getChildren().add(currTree);
        parent.setIsleaf(false);
        // A parent with the same id as this object is the root. Its children get parent 0 in place
        // of the root's id.
        if (getId().compareTo(parent.getId()) == 0/* 父是自己，说明是根节点 */) {  // 最顶级的根节点
            currTree.setParent(Long.valueOf("0"));// 表示根节点
            // 长编码以报告类型编码开头
            String reportTypeNumber = BusinessDataServiceHelper.loadSingle(this.paramInfo.getReportType(), "fpm_orgreporttype").getString("number");
            currTree.setLongnumber(reportTypeNumber + "." + currTree.getNumber());
        } else {
            currTree.setParent(parent.getId());
            currTree.setLongnumber(parent.getLongnumber() + "." + currTree.getNumber());
        }
        // The root has level 0, so top nodes are level 1 and each nested level adds one.
        currTree.setLevel(parent.getLevel() + 1);
    }

    /**
     * 构造一个时段，这个结构中的属性与库中的字段名保持一致
     * 
     * @param name
     *            名称
     * @param number
     *            编码
     * @param type
     *            时段类型的编码
     * @param year
     *            年
     * @param startmonth
     *            开始月
     * @param startday
     *            开始日
     * @param endmonth
     *            结束月
     * @param endday
     *            结束日
     * @param seq
     *            顺序
     */
    private PeriodMemTree genTree(String name, String number, String type, int year, int startmonth, int startday, int endmonth, int endday, int seq) {
        // Fills a new child node with every saved value except the links. Parent, level and
        // longnumber are left for setParent.
        PeriodMemTree tree = new PeriodMemTree();
        tree.setName(name);
        tree.setNumber(number);
        // Creator and modifier are the current request's user. Create and modify time are both
        // taken at build time.
        tree.setCreator(Long.valueOf(RequestContext.get().getUserId()));
        tree.setBodysystem(Long.parseLong(paramInfo.getModel()));
        tree.setDimType(DimsionEnums.PERIOD.getNumber());
        tree.setEnable("1");  // 是否启用
        tree.setStatus("C");
        tree.setReportType(this.paramInfo.getReportType());
        tree.setIsleaf(true);
        tree.setYear(year);
        tree.setSerial((long)seq);
        tree.setPeriodtype(type);
        tree.setCreateTime(DateUtils.getCurrentTime());
        tree.setModifytime(DateUtils.getCurrentTime());
        tree.setModifier(Long.valueOf(RequestContext.get().getUserId()));
        Calendar calendar = Calendar.getInstance();
        // Dates are set to midnight of the given day before DateUtils.getDataFormat is applied.
        calendar.set(year, startmonth - 1, startday, 0, 0, 0);
        Date startDate = DateUtils.getDataFormat(calendar.getTime(), true);
        tree.setStartDate(startDate);  // 设置开始日期
        // 结束日小于开始日时，说明跨到下个月
        if (startday > endday) {
            // An end day before the start day means the period crosses into the next month; e.g. a
            // start of January 29 with end day 4 becomes February 4. Of the builder's periods,
            // only weeks of the year do this.
            endmonth = endmonth + 1;
        }
        calendar.set(year, endmonth - 1, endday, 0, 0, 0);
        Date endDate = DateUtils.getDataFormat(calendar.getTime(), true);
        tree.setEndDate(endDate);
        return tree;
    }

    /**
     * Returns a calendar at midnight on January 1 of year, parsed from a yyyy-MM-dd string. A
     * parse failure is swallowed and leaves the current time. Callers read only year, month and
     * day fields and step by months or days.
     */
    private Calendar getYearFirstDayCalendar(int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);  // 默认以周一为第一天
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            calendar.setTime(sdf.parse(String.format("%d-01-01", year)));  // 设置为当前年的1月1日
        } catch (ParseException ignore) {
        }
        return calendar;
    }

    // 取得每个月的最后一天
    private int getMonthLastDay(int year, int month/* start from 0 */) {
        // Goes to the 1st of the zero-based month, forward one month, then back one day. For
        // example, year 2024 and month 1 (February) gives March 1 minus a day, which is 29.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, 1, 0, 0, 0);
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DATE, -1);
        return calendar.get(Calendar.DATE);
    }

    /**
     * Entity name initToDyna uses for new records.
     */
    public String getDynaEntityname() {
        return PERIODMEMBER;
    }

    public List<PeriodMemTree> getChildren() {
        return children;
    }

    public void setChildren(List<PeriodMemTree> children) {
        this.children = children;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getParent() {
        return parent;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    public Boolean getIsleaf() {
        return isleaf;
    }

    public void setIsleaf(Boolean isleaf) {
        this.isleaf = isleaf;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public PeriodParamInfo getParamInfo() {
        return paramInfo;
    }

    public void setParamInfo(PeriodParamInfo paramInfo) {
        this.paramInfo = paramInfo;
    }

    public Long getId() {
        return id;
    }

    /**
     * Gives the object a fresh global id and returns this same object. Java deserialization
     * invokes a method with this name on serializable classes.
     */
    public Object readResolve() {
        this.id = GlobalIdUtil.genGlobalLongId();
        return this;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    /**
     * Accessors for reporttype, dimtype, startdate and enddate use camel-case names, while the
     * fields keep the lower-case property names that initToDyna needs.
     */
    public Long getReportType() {
        return reporttype;
    }

    public void setReportType(Long reportType) {
        this.reporttype = reportType;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getDimType() {
        return dimtype;
    }

    public void setDimType(String dimType) {
        this.dimtype = dimType;
    }

    public Long getBodysystem() {
        return bodysystem;
    }

    public void setBodysystem(Long bodysystem) {
        this.bodysystem = bodysystem;
    }

    public Date getModifytime() {
        return modifytime;
    }

    public void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getStartDate() {
        return startdate;
    }

    public void setStartDate(Date startDate) {
        this.startdate = startDate;
    }

    public Date getEndDate() {
        return enddate;
    }

    public void setEndDate(Date endDate) {
        this.enddate = endDate;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public Long getSerial() {
        return serial;
    }

    public void setSerial(Long serial) {
        this.serial = serial;
    }

    public String getPeriodtype() {
        return periodtype;
    }

    public void setPeriodtype(String periodtype) {
        this.periodtype = periodtype;
    }

    /**
     * validate reads this to decide whether to check for existing years.
     */
    public Long getDimension() {
        return dimension;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }

}
