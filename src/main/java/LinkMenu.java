/*
 * Builds link pages. buildLinks splits a configured string into URLs and fills in query
 * parameters, and setup turns the non-null URLs into one ListMenu page each plus two fixed message
 * pages. run opens the current url and sets page to -1 when that fails. All state lives in static
 * fields shared by these methods.
 */
import javax.microedition.lcdui.Image;

public final class LinkMenu implements Runnable
{

    public final void run()
    {
        // url must be set before this runs; a false result from openUrl is reported only through
        // page.
        if(!GameMidlet.openUrl(url))
            page = -1;
    }

    public static String[] buildLinks()
    {
        String links = Platform.getStringValue(5);
        if(links == null)
        {
            return new String[] {
                "none"
            };
        }
        int count = 0;
        int from = 0;
        // Counts segments separated by "!.!": "a!.!b" gives 2 and "a!.!" gives 1, while a leading
        // separator still adds an empty segment ("!.!b" gives 2).
        while(from < links.length())
        {
            count++;
            int idx = links.indexOf("!.!", from);
            if(idx == -1)
                break;
            from = idx + "!.!".length();
        }

        String lang = Platform.getString(0x10031);

        String result[] = new String[count];
        int pos = 0;
        for(int k = 0; k < count; k++)
        {
            int next = links.indexOf("!.!", pos);
            if(next == -1)
                next = links.length();
            // Empty segments, such as the text between two adjacent separators, become "nolink".
            if(pos < next)
            {
                String url = links.substring(pos, next);
                // "none" yields a null entry, which setup skips; "nolink" is kept as a marker.
                if("none".equals(url))
                    result[k] = null;
                else
                if("nolink".equals(url))
                    result[k] = "nolink";
                else
                {
                    // Each parameter is appended only if the url lacks it, so urls that already
                    // carry aid, clk, car or lng keep their own values.
                    if(url.indexOf("aid=") == -1)
                        url = url + "&aid=APP_ID";
                    if(url.indexOf("clk=") == -1)
                        url = url + "&clk=0";
                    if(url.indexOf("car=") == -1)
                        url = url + "&car=" + Platform.getStringValue(2);
                    if(url.indexOf("lng") == -1)
                        url = url + "&lng=" + lang;
                    result[k] = url;
                }
            } else
            {
                result[k] = "nolink";
            }
            // Steps past the separator; on the last segment this goes beyond the end, but the loop
            // stops after count entries.
            pos = next + "!.!".length();
        }

        return result;
    }

    public static void setup(int titleIds[], int iconIds[], int labelIds[], int badgeIds[], String urls[], int screenW, int screenH)
    {
        // titleIds, iconIds, labelIds, badgeIds and urls are parallel arrays indexed per link, and
        // urls may hold nulls.
        int n = titleIds.length;
        String titles[] = new String[n];
        Image icons[] = new Image[n];
        String labels[] = new String[n];
        Image badges[] = new Image[n];
        for(int i = 0; i < n; i++)
        {
            titles[i] = Platform.getString(titleIds[i]);
            icons[i] = Platform.getImage(iconIds[i]);
            labels[i] = Platform.getString(labelIds[i]);
            badges[i] = Platform.getImage(badgeIds[i]);
        }

        links = urls;
        validCount = 0;
        for(int i = 0; i < urls.length; i++)
            if(urls[i] != null)
                validCount++;

        confirmCode = 34;
        int arrowsWidth = 0;
        // Arrows appear only when there is more than one page to switch between, and their widths
        // plus 10 are taken from each page's layout width.
        if(validCount > 1)
        {
            leftArrow = Platform.getImage(0x1F000C);
            rightArrow = Platform.getImage(0x1F000D);
            arrowsWidth = leftArrow.getWidth() + rightArrow.getWidth() + 10;
        }

        // Only create menu entries for non-null URLs
        links = new String[validCount];
        pages = new ListMenu[validCount];
        int idx = 0;
        for(int i = 0; i < urls.length; i++)
        {
            if(urls[i] == null)
                continue;
            // idx counts only kept links, so links[idx] and pages[idx] stay aligned while i walks
            // the full input arrays.
            links[idx] = urls[i];
            int badgeFlag = 0;
            Image linkBadge = null;
            // A badge image adds a first row holding it, which moves the label to row 1.
            if(badges[i] != null)
            { 
                linkBadge = badges[i]; 
                badgeFlag = 1;
            }
            String linkLabel = null;
            if(labels[i] != null)
            {
                linkLabel = labels[i] + Platform.getSuffix(2);
            }

            ListMenu linkPage = new ListMenu();
            linkPage.init(ListMenu.SCROLL, 1 + badgeFlag, badgeFlag);
            linkPage.setTitle(titles[i], icons[i], ListMenu.CENTER);
            if(linkBadge != null)
            {
                linkPage.setItem(0, 1, null, new Image[] {
                    linkBadge
                }, 0);
                linkPage.setItem(1, 1, linkLabel, null, 0);
            } else
            {
                linkPage.setItem(0, 1, linkLabel, null, 0);
            }
            // Soft key slot 0 carries confirmCode (34) and slot 1 carries code 5.
            linkPage.softKeyCodes[0] = confirmCode;
            linkPage.softKeyCodes[1] = 0x5;
            linkPage.layout(Platform.getWidth() - arrowsWidth, Platform.getHeight(), false);
            LinkMenu.pages[idx] = linkPage;
            idx++;
        }

        // Both fallback pages share one title, use the full screen width and set only soft key 1.
        String pageTitle = Platform.getString(0x2C);
        openFailedPage = new ListMenu();
        openFailedPage.init(ListMenu.SCROLL, 1, 0);
        openFailedPage.setTitle(pageTitle, null, ListMenu.CENTER);
        openFailedPage.setItem(0, 1, Platform.getString(0x10032), null, 0);
        openFailedPage.softKeyCodes[0] = 1;
        openFailedPage.layout(Platform.getWidth(), Platform.getHeight(), false);
        noLinkPage = new ListMenu();
        noLinkPage.init(ListMenu.SCROLL, 1, 0);
        noLinkPage.setTitle(pageTitle, null, ListMenu.CENTER);
        noLinkPage.setItem(0, 1, Platform.getString(0x10033), null, 0);
        noLinkPage.softKeyCodes[0] = 1;
        noLinkPage.layout(Platform.getWidth(), Platform.getHeight(), false);
    }
    
	static ListMenu noLinkPage, openFailedPage, current, pages[];
	static String url, links[];
	static Image leftArrow, rightArrow;
	/**
	 * validCount is the number of non-null urls, and so the length of links and pages.
	 */
	static int selection, confirmCode, savedPage, linkIds[][], validCount;
	public static int ticks;
	static int page;
}
