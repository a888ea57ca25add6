/*
 * Loads the hot content list through ContentLoader. Like CategoryLoader, it records a parsed
 * Category as the shared current category so card lookups by id can be answered from it.
 */
package com.evsario.odp.data;

import android.content.Context;

import com.evsario.ussdmenu.entertainment.BaseItem;
import com.evsario.ussdmenu.entertainment.Category;

public class HotLoader extends ContentLoader
{
    private int iconSize, bgsize;

    public HotLoader (Context context, int iconSize, int bgsize)
    {
        super(context);
        this.iconSize = iconSize;
        this.bgsize = bgsize;
    }

    @Override
    protected String getRequestUrl ()
    {
        // Example: iconSize 0 and bgsize 480, with test data off, give the base URL plus
        // hot!!platform=<platform>!!lang=<lang>!!bgsize=480.
        StringBuilder sb = new StringBuilder(Storage.getInstance().getBaseEntertainmentUrl());
        sb.append("hot");
        sb.append("!!platform=").append(Storage.getInstance().getPlatform());
        sb.append("!!lang=").append(Storage.getInstance().getSelectedLanguage());
        if (iconSize > 0)
        {
            sb.append("!!iconsize=").append(iconSize);
        }
        if (bgsize > 0)
        {
            sb.append("!!bgsize=").append(bgsize);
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
            // Only a Category result replaces the shared one; any other item leaves it as it was.
            currentCategory = (Category) item;
        }
        return item;
    }
}
