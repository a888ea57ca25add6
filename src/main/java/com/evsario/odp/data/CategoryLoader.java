/*
 * Loads one page of an entertainment category through ContentLoader and remembers the parsed
 * result as the shared current category.
 */
package com.evsario.odp.data;

import android.content.Context;

import com.evsario.ussdmenu.entertainment.BaseItem;
import com.evsario.ussdmenu.entertainment.Category;

public class CategoryLoader extends ContentLoader
{
    private int id;
    private int iconSize, page, limit, bgsize;

    public CategoryLoader (Context context, int id, int iconSize, int page, int limit, int bgsize)
    {
        super(context);
        this.id = id;
        this.iconSize = iconSize;
        this.page = page;
        this.limit = limit;
        this.bgsize = bgsize;
    }

    @Override
    protected String getRequestUrl ()
    {
        // Example: id 5, iconSize 64, page 0, limit 20 and bgsize 0, with test data off, give the
        // base URL followed by
        // category%3C%3Eid=5!!platform=<platform>!!lang=<lang>!!iconsize=64!!limit=20. Each
        // optional parameter is left out when it is zero or negative.
        StringBuilder sb = new StringBuilder(Storage.getInstance().getBaseEntertainmentUrl());
        sb.append("category%3C%3Eid=");
        sb.append(id);
        sb.append("!!platform=");
        sb.append(Storage.getInstance().getPlatform());
        sb.append("!!lang=");
        sb.append(Storage.getInstance().getSelectedLanguage());
        if (iconSize > 0)
        {
            sb.append("!!iconsize=");
            sb.append(iconSize);
        }
        if (page > 0)
        {
            sb.append("!!page=");
            sb.append(page);
        }
        if (limit > 0)
        {
            sb.append("!!limit=");
            sb.append(limit);
        }
        if (bgsize > 0)
        {
            sb.append("!!bgsize=");
            sb.append(bgsize);
        }
        if (isTestData())
        {
            sb.append("!!test=1");
        }
        return sb.toString();
    }

    @Override
    protected BaseItem parseData (byte[] data)
    {
        BaseItem item = super.parseData(data);

        // Сохрани текущую категорию
        if (item != null  && item instanceof Category)
        {
            // The static field is shared by every ContentLoader, so ContentItemLoader can then
            // serve cards from this category without a request.
            currentCategory = (Category) item;
        }
        return item;
    }
}
