package com.sap.mobile.healthcare.suite.favoritecolorcode;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.mobile.healthcare.model.services.favoritecolorcode.FavoriteColorCode;
import com.sap.mobile.healthcare.suite.R;

/**
 * Binds one color row: a star that toggles selection, a label, and an optional editor for the
 * label.
 */
public class FavoriteColorCodeHolder
{
    
    private FavoriteColorCodeEditStateHandler favEditStateHandler = null;
    private View layout;
    private Boolean inEditMode;
    private FavoriteColorCodeAttributes favColorCodeAttributes;
    private Context contextFromConstructor;
    private Boolean favoriteSelected;
    private FavoriteColorCode favoriteFromConstructor;
    private ImageView imageView;
    private TextView textView;
    private EditText textEdit;
    private ImageButton buttonEdit;

    public FavoriteColorCodeHolder(View base, FavoriteColorCodeAttributes favColorCodeAttributes,
            FavoriteColorCode fav, Boolean isFavoriteSelected, Context context,
            FavoriteColorCodeEditStateHandler aFavEditStateHandler)
    {
        
        // Each color reuses the same child ids, so every lookup must be scoped to this row's base
        // view.
        layout = base.findViewById(R.id.colorBlock1);
        layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // layout clicked
                toggleFavoriteSelect();
            }
        });
        this.inEditMode = false;
        this.favColorCodeAttributes = favColorCodeAttributes;
        this.contextFromConstructor = context;
        this.favoriteSelected = isFavoriteSelected;
        this.favEditStateHandler = aFavEditStateHandler;
        this.favoriteFromConstructor = fav;

        imageView = (ImageView) base.findViewById(R.id.iconStar1);

        // default set the favoriteselect, based on the objects enum
        if (isFavoriteSelected)
        {
            imageView.setImageResource(this.favColorCodeAttributes.getColorSelectResourceID());
        }
        else
        {
            imageView.setImageResource(this.favColorCodeAttributes.getColorUnselectedResourceID());
        }
        textView = (TextView) base.findViewById(R.id.colorText1);
        textView.setText(fav.getLabel());
        textEdit = (EditText) base.findViewById(R.id.colorEdit1);
        textEdit.setVisibility(View.GONE);

        buttonEdit = (ImageButton) base.findViewById(R.id.colorEditButton1);

        // Rows that cannot be updated lose both the edit button and its separator.
        if (fav.isUpdateAllowed())
        {
            buttonEdit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    toggleEditmode();
                }
            });
        }
        else
        {
            buttonEdit.setVisibility(View.GONE);
            View sep = base.findViewById(R.id.vSeparator1);
            sep.setVisibility(View.GONE);
        }
    }

    private void toggleEditmode()
    {
        // toggle the edit mode
        if (inEditMode)
        {
            // edit button clicked for second time.
            favEditStateHandler.endEditing();
            changeToDisplayMode();
        }
        else
        {
            // requestEdit for first time. based on the result switch to edit mode
           if (favEditStateHandler.requestEdit(this))
           {
               changetoEditMode();

           }
        }
    }

    private void toggleFavoriteSelect()
    {
        if (this.favoriteSelected)
        {
            imageView.setImageResource(this.favColorCodeAttributes.getColorUnselectedResourceID());

        }
        else
        {
             imageView.setImageResource(this.favColorCodeAttributes.getColorSelectResourceID());
        }
        
        this.favoriteSelected = !this.favoriteSelected;
        
    }

    private void changeToDisplayMode()
    {
        if (inEditMode)
        {
            buttonEdit.setImageResource(R.drawable.edit);
            textView.setText(textEdit.getText());
            textEdit.setVisibility(View.GONE);
            // The keyboard is hidden only when no row is editing. When another row takes over, the
            // handler's editing flag is still true, so the keyboard stays for the new row.
            if (!favEditStateHandler.isEditing()) {
                InputMethodManager imm = (InputMethodManager) this.contextFromConstructor
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
            }
        }
        
        // Visibility, clickability and the mode flip run even when not editing. Callers therefore
        // invoke this only while in edit mode, or inEditMode would turn true wrongly.
        textView.setVisibility(View.VISIBLE);
        layout.setClickable(true);        
        this.inEditMode = !inEditMode;
    }

    private void changetoEditMode()
    {
        if (!inEditMode)
        {
            buttonEdit.setImageResource(R.drawable.edit_write);
            textEdit.setText(textView.getText());
            textView.setVisibility(View.GONE);
            textEdit.setVisibility(View.VISIBLE);

            textEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) this.contextFromConstructor
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(textEdit, InputMethodManager.SHOW_IMPLICIT);

            // Selection toggling is blocked while editing, so a tap on the row does not change the
            // star.
            layout.setClickable(false);
            this.inEditMode = !inEditMode;
        }
    }
    
    /**
     * Method returns the Current Favorite Label String from the GUI, 
     * even if the editmode is on or off, either edit text value or textviewvalue are returned
     * @return String back the favLabel which can be used for comparison to original FavoriteColorCode or updating
     */
    public String getFavoriteColorCodeLabel()
    {
        return inEditMode ? textEdit.getText().toString() : this.textView.getText().toString();
    }
    
    
    /**
     * The API is used to verify if the favorite label has been modified or not
     * @return true if favorite label is modified
     */
    public boolean isFavoriteColorCodeLabelChanged()
    {
        boolean changed = false;
        if (inEditMode)
        {
            // The comparison ignores case, so changing only the capitals of a label is not treated
            // as a change and is not saved.
            if (!this.textEdit.getText().toString().equalsIgnoreCase(favoriteFromConstructor.getLabel()))
            {
                changed = true;
            }
        }
        else
        {
            if (!this.textView.getText().toString().equalsIgnoreCase(favoriteFromConstructor.getLabel()))
            {
                changed = true;
            }
        }

        return changed;
    }

    public boolean isFavoriteColorCodeSelected()
    {        
        return this.favoriteSelected;
    }

    
    /** 
     * 
     * Notify by the EditStateHandler to indicate other holder has started editing
     * so this has to stop editing if it has started.
     */
    public void stopEditing()
    {
        if (this.inEditMode)
        {
            changeToDisplayMode();
        }
        
    }

    /**
     * @return for yellow, this method returns YELLOW, green -> GREEN etc,
     */
    public String getFavoriteColorCode()
    {        
        return this.favColorCodeAttributes.getColorCode();
    }
}
