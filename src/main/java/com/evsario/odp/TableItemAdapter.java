/*
 * Supplies a TableView with the text, paints and alignment needed to draw a three-column table
 * from a TableItem. The constructor builds every paint once from resource colours, dimensions and
 * the Storage typefaces. The getters then hand out these same paint objects for each cell or row,
 * so a caller that changes one changes it for the whole table. Each row item is cast to RowItem,
 * and its three columns map to description, price and currency. When the table marks its first row
 * as a title, row 0 gets the header text and background paints.
 */
package com.evsario.odp;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;

import com.evsario.odp.data.Storage;
import com.evsario.sa.ucell.R;
import com.evsario.ui.widget.TableView;
import com.evsario.ussdmenu.data.RowItem;
import com.evsario.ussdmenu.data.TableItem;

public class TableItemAdapter implements TableView.TableViewAdapter {

    private static final String EMPTY = "";
    private TextPaint mDescriptionPaint;
    private TextPaint mPricePaint;
    private TextPaint mCurrencyPaint;

    private Paint mBGEven;
    private Paint mBGOdd;

    private TextPaint mHeaderText;
    private Paint mHeaderBg;

    private TableItem mTable;

    /**
     * Column indexes passed by TableView: 0, 1 and 2 select getColumn1, getColumn2 and getColumn3
     * of a RowItem.
     */
    private static final int COL_DESCRIPTION = 0;
    private static final int COL_PRICE = 1;
    private static final int COL_CURRENCY = 2;

    private static final int COLUMNS = 3;

    public TableItemAdapter(Context context, TableItem table) {
        mTable = table;

        mDescriptionPaint = new TextPaint();
        mDescriptionPaint.setTypeface(Storage.getInstance().getNormalTypeface());
        mDescriptionPaint.setTextAlign(Paint.Align.LEFT);
        mDescriptionPaint.setAntiAlias(true);
        mDescriptionPaint.setColor(context.getResources().getColor(R.color.tableDescriptionColor));
        mDescriptionPaint.setTextSize(context.getResources().getDimension(R.dimen.textSizeNormal));

        mPricePaint = new TextPaint();
        // Price text is bold only for highlighted tables.
        mPricePaint.setTypeface(mTable.isHighLight() ? Storage.getInstance().getBoldTypeface() : Storage.getInstance().getNormalTypeface());
        mPricePaint.setAntiAlias(true);
        mPricePaint.setTextAlign(Paint.Align.LEFT);
        // The price colour switches to R.color.violent when the first row is a title, and is blue
        // otherwise.
        mPricePaint.setColor(context.getResources().getColor(table.isFirstRowTitle() ? R.color.violent : R.color.blue));
        mPricePaint.setTextSize(context.getResources().getDimension(R.dimen.textSizeLarge));

        mCurrencyPaint = new TextPaint();
        mCurrencyPaint.setTypeface(Storage.getInstance().getNormalTypeface());
        mCurrencyPaint.setTextAlign(Paint.Align.LEFT);
        mCurrencyPaint.setAntiAlias(true);
        mCurrencyPaint.setColor(context.getResources().getColor(R.color.blue));
        mCurrencyPaint.setTextSize(context.getResources().getDimension(R.dimen.textSizeMedium));


        mBGEven = new Paint();
        mBGEven.setColor(context.getResources().getColor(R.color.tableRowEven));
        mBGOdd = new Paint();
        mBGOdd.setColor(context.getResources().getColor(R.color.tableRowOdd));

        mHeaderText = new TextPaint();
        mHeaderText.setTypeface(Storage.getInstance().getNormalTypeface());
        mHeaderText.setTextAlign(Paint.Align.LEFT);
        mHeaderText.setAntiAlias(true);
        mHeaderText.setColor(context.getResources().getColor(R.color.white));
        mHeaderText.setTextSize(context.getResources().getDimension(R.dimen.textSizeNormal));

        mHeaderBg = new Paint();
        mHeaderBg.setColor(context.getResources().getColor(R.color.violent));
    }

    @Override
    public int getRows() {
        return mTable.getItemsCount();
    }

    public int getColumns() {
        return COLUMNS;
    }

    @Override
    public String getString(int row, int column) {
        // An unknown column leaves value null, which TextUtils.isEmpty turns into the empty
        // string, just as for an empty cell.
        CharSequence value = null;
        switch (column) {
            case COL_CURRENCY:
                // Each item is cast to RowItem, so an item of another type throws
                // ClassCastException.
                value = ((RowItem)mTable.getItemByPosition(row)).getColumn3();
                break;
            case COL_PRICE:
                value = ((RowItem) mTable.getItemByPosition(row)).getColumn2();
                break;
            case COL_DESCRIPTION:
                value = ((RowItem) mTable.getItemByPosition(row)).getColumn1();
                break;
        }
        return TextUtils.isEmpty(value) ? EMPTY : value.toString();
    }

    @Override
    public TextPaint getTextPaint(int row, int column) {
        // The description paint is the fallback for columns outside 0..2.
        TextPaint ret = mDescriptionPaint;

        // A title row uses the white header paint in every column and ignores the per-column
        // paints.
        if (mTable.isFirstRowTitle() && row == 0) {
            ret = mHeaderText;
        }
        else {
            switch(column) {
                case COL_DESCRIPTION:
                    ret = mDescriptionPaint;
                    break;
                case COL_PRICE:
                    ret = mPricePaint;
                    break;
                case COL_CURRENCY:
                    ret = mCurrencyPaint;
                    break;
            }
        }

        return ret;
    }

    @Override
    public Paint getBgPaint(int row) {
        Paint ret = null;
        // Stripes follow row parity. With a title row, row 0 gets the header background and rows
        // 1, 2, 3 get odd, even, odd. Without one, row 0 is even.
        if (mTable.isFirstRowTitle()) {
            if (row == 0) {
                ret = mHeaderBg;
            }
            else if (row % 2 == 0) {
                ret = mBGEven;
            }
            else {
                ret = mBGOdd;
            }
        }
        else if (row % 2 == 0) {
            ret = mBGEven;
        }
        else {
            ret = mBGOdd;
        }

        return ret;
    }

    @Override
    public Paint.Align getAlign(int row, int column) {
        Paint.Align ret;
        switch (column) {
            case COL_PRICE:
                // Only the price column can align right, and only in a price table. For example,
                // column 1 of a price table gives RIGHT, while column 2 always gives LEFT.
                ret =mTable.isPrice() ? Paint.Align.RIGHT : Paint.Align.LEFT;
                break;
            default:
                ret = Paint.Align.LEFT;
        }

        return ret;
    }

}
