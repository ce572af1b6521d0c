import javax.microedition.lcdui.Image;

public final class LinkMenu implements Runnable
{

    public final void run()
    {
        if(!GameMidlet.openUrl(url))
            page = -1;
    }

    public static String[] buildLinks()
    {
        // Returns a single "none" entry when the setting is absent.
        String links = Platform.getStringValue(5);
        if(links == null)
        {
            return new String[] {
                "none"
            };
        }
        // Count entries separated by '!.!'
        int count = 0;
        // Counts entries separated by "!.!"; a trailing separator adds no empty entry.
        int from = 0;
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
            // An empty segment between two separators becomes "nolink".
            if(pos < next)
            {
                String url = links.substring(pos, next);
                // "none" yields a null entry, which setup skips; "nolink" is kept as is.
                if("none".equals(url))
                    result[k] = null;
                else
                if("nolink".equals(url))
                    result[k] = "nolink";
                else
                {
                    // Each tracking parameter is appended only when the URL lacks it; the language
                    // check looks for "lng" without "=".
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
            pos = next + "!.!".length();
        }

        return result;
    }

    /**
     * All id arrays must be at least as long as titleIds, and urls may not be longer than them.
     */
    public static void setup(int titleIds[], int iconIds[], int labelIds[], int badgeIds[], String urls[], int screenW, int screenH)
    {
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
        int contentWidth = 0;
        // Side arrows are loaded only when more than one link is shown, and their width plus 10 is
        // taken from each item's layout width.
        if(validCount > 1)
        {
            leftArrow = Platform.getImage(0x1F000C);
            rightArrow = Platform.getImage(0x1F000D);
            contentWidth = leftArrow.getWidth() + rightArrow.getWidth() + 10;
        }

        // Only create menu entries for non-null URLs
        links = new String[validCount];
        pages = new ListMenu[validCount];
        int idx = 0;
        for(int i = 0; i < urls.length; i++)
        {
            if(urls[i] == null)
                continue;
            links[idx] = urls[i];
            int badgeFlag = 0;
            Image linkIcon = null;
            if(icons[i] != null)
                linkIcon = icons[i];
            String linkTitle = null;
            if(titles[i] != null)
                linkTitle = titles[i];
            Image linkBadge = null;
            if(badges[i] != null)
            { 
                linkBadge = badges[i]; 
                badgeFlag = 1;
            }
            String linkLabel = null;
            if(labels[i] != null)
            {
                String button = labels[i];
                linkLabel = button + Platform.getSuffix(2);
            }

            ListMenu menuItems = new ListMenu();
            menuItems.init(1, 1 + badgeFlag, badgeFlag);
            menuItems.setTitle(linkTitle, linkIcon, 1);
            // With a badge the item gets two rows, image then label; without one the label is the
            // only row.
            if(linkBadge != null)
            {
                menuItems.setItem(0, 1, null, new Image[] {
                    linkBadge
                }, 0);
                menuItems.setItem(1, 1, linkLabel, null, 0);
            } else
            {
                menuItems.setItem(0, 1, linkLabel, null, 0);
            }
            menuItems.softKeyCodes[0] = 0x22;
            menuItems.softKeyCodes[1] = 0x5;
            menuItems.layout(Platform.getWidth() - contentWidth, Platform.getHeight(), false);
            LinkMenu.pages[idx] = menuItems;
            idx++;
        }

        String backLabel = Platform.getString(0x2C);
        okButton = new ListMenu();
        okButton.init(1, 1, 0);
        okButton.setTitle(backLabel, (Image)null, 1);
        okButton.setItem(0, 1, Platform.getString(0x10032), null, 0);
        okButton.softKeyCodes[0] = 1;
        okButton.layout(Platform.getWidth(), Platform.getHeight(), false);
        cancelButton = new ListMenu();
        cancelButton.init(1, 1, 0);
        cancelButton.setTitle(backLabel, (Image)null, 1);
        cancelButton.setItem(0, 1, Platform.getString(0x10033), null, 0);
        cancelButton.softKeyCodes[0] = 1;
        cancelButton.layout(Platform.getWidth(), Platform.getHeight(), false);
    }
    
	static ListMenu cancelButton, okButton, current, pages[];
	static String url, links[];
	static Image leftArrow, rightArrow;
	static int selection, confirmCode, savedPage, layoutGrid[][], validCount;
	public static int ticks;
	static int page;
}
