/*
 * Edits one unit definition through a nine-tab form and sends the result out as a local draft or
 * as JSON by email. A unit is loaded either from a built-in sample or from a saved draft. It goes
 * through formLoadUdToForm, which calls readWriteForm to fill the generic views by reflection and
 * then fills the hand-wired views: names, sounds, arrow sprites, weapon effects, the sub-lists and
 * the visual rows. formReadUnitFromForm reverses this into the shared field _ud, so every save or
 * send must call it first to pick up the user's edits. Dropdown lists for the form are built once
 * per view, some at creation and the rest on the first switch to their tab. currentTargetView
 * carries the visual row that opened the image picker over to the picker's result callback.
 */
package com.tellevan.strategylibrary.unit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.applovin.sdk.AppLovinSdkUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Buildable;
import com.tellevan.strategylibrary.BuildableListFragment;
import com.tellevan.strategylibrary.CategoryHandler;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.PreparedSprites;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Races;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.UiDialogs;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.core.JsonReorderer;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.core.WikiReader;
import com.tellevan.strategylibrary.core.ZTS.ZTSEmail;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadGraphics;
import com.tellevan.strategylibrary.files.LoadSounds;
import com.tellevan.strategylibrary.files.LocalUnitDrafts;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds one unit definition in _ud between form loads and reads. The item lists declared further
 * down are filled by the loadList methods and shared by every autocomplete widget and sub-list row
 * that offers them.
 */
public class UnitEditFragment  extends Fragment
{
    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);
    }

    /**
     * The definition last loaded into the form or read from it. It stays null until the first load
     * or read. formReadUnitFromForm then builds an empty one with all four sub-definitions, so a
     * read always has an object to write into.
     */
    Ui.UiUnit.UnitDefinition _ud;
    /**
     * Set true at the start of formLoadUdToForm and back to false at its end, which marks the span
     * in which views are written from a definition rather than by the user.
     */
    boolean isLoadRunning = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with attachToRoot false, because the fragment returns the view itself and the
        // framework attaches it to the container.
        View view = inflater.inflate(R.layout.unit_editor, container, false);

        TabHost tabHost = view.findViewById(R.id.tabHost);
        // A TabHost found through findViewById needs setup() before any addTab call; without it,
        // adding tabs fails.
        tabHost.setup();

        // The tag given to each spec ("Main", "Vis" and so on) is the id that the change listener
        // below switches on. The glyph is only the visible indicator, and setContent points at a
        // child of the inflated layout.
        tabHost.addTab(tabHost.newTabSpec("Main").setIndicator("☰").setContent(R.id.tab_main));      // ☰
        tabHost.addTab(tabHost.newTabSpec("General").setIndicator("⚙").setContent(R.id.tab_general)); // ⚙
        tabHost.addTab(tabHost.newTabSpec("Vis").setIndicator("\uD83D\uDC41").setContent(R.id.tab_visual)); // 👁️
        tabHost.addTab(tabHost.newTabSpec("Atk").setIndicator("⚔").setContent(R.id.tab_attack));    // ⚔
        tabHost.addTab(tabHost.newTabSpec("Walk").setIndicator("☇").setContent(R.id.tab_walk));      // ☇
        tabHost.addTab(tabHost.newTabSpec("More").setIndicator("⋯").setContent(R.id.tab_more));      // ⋯
        tabHost.addTab(tabHost.newTabSpec("Carry").setIndicator("▦").setContent(R.id.tab_carry));     // ▦
        tabHost.addTab(tabHost.newTabSpec("Eff").setIndicator("✴").setContent(R.id.tab_effects));   // ✴
        tabHost.addTab(tabHost.newTabSpec("Oth").setIndicator("❖").setContent(R.id.tab_others));     // ❖

        // Wires the single-pick and multi-pick unit chooser buttons before any data is loaded, so
        // the buttons work even on a blank form.
        initPickUnitTypeButtonAndTexts(view);
        initPickUnitTypeForUnitListButtonAndTexts(view);

        EditText nameEdit = view.findViewById(R.id.edit_currentUnitNameID);
        // AllCaps upper-cases the type id as it is typed. For example, typing "archer" shows
        // "ARCHER", which is later used as unitTypeName and, lower-cased, as the attachment file
        // name.
        nameEdit.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

        // set up the list widgets first at the first time of creation
        Log.e("UNIT_EDIT","init start");
        // Races, categories, terrains, visual types and drafts are built at once because the first
        // tabs and the add-row buttons below use them right away. Sprite, effect, spec, sound and
        // transform lists wait until their tab is first shown.
        loadListRaces(view);
        Log.e("UNIT_EDIT","init 1");
        loadListCategories(view);
        Log.e("UNIT_EDIT","init 2");
        loadListTerrains(view);

        loadListVisualTypes(view);
        loadListSavedDrafts(view);

        // Tab ids whose lists have already been built. "General" is preset so it never triggers a
        // load. Tabs without a case in the switch ("Main", "Atk", "Walk", "Carry") are simply
        // recorded on their first visit.
        Set<String> loadedTabs = new HashSet<>();
        loadedTabs.add("General");

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String tabId)
            {
                // This makes each tab's lists load at most once per inflated view; coming back to
                // the tab later does nothing.
                if (loadedTabs.contains(tabId))
                {
                    return;
                }
                loadedTabs.add(tabId);

                switch (tabId)
                {
                    case "Vis":
                    {
                        // Decor fields offer only sprites with more than one column, while the
                        // arrow fields offer every sprite id.
                        loadListSpriteDecorAll(view);
                        loadListSpriteArrowSprites(view);
                        Log.e("UNIT_EDIT","init 3");
                        break;
                    }
                    case "Eff":
                    {
                        loadEffectsCastables(view);
                        Log.e("UNIT_EDIT","init 6");
                        break;
                    }
                    case "More":
                    {
                        // Spec actions and sound packs both live on the "More" tab, so both lists
                        // are built together.
                        loadListUnitSpecs(view);
                        loadListSounds(view);
                        Log.e("UNIT_EDIT","init 5");
                        break;
                    }
                    case "Oth":
                    {
                        // Transform lists are built last; the log text marks the end of the lazy
                        // loading chain.
                        loadListTransforms(view);
                        Log.e("UNIT_EDIT","init end");
                        break;
                    }
                }
            }

        });

        // Each add button appends a blank row to its container. formReadUnitFromForm later walks
        // the container's children, so rows added here are picked up on the next read.
        LinearLayout containerWalkTerrain = view.findViewById(R.id.expandable_trnWalkTerrain);
        Button buttonWalkTerrain = view.findViewById(R.id.button_add_trnWalkTerrain);
        buttonWalkTerrain.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The walk-terrain row offers terrain groups only, not single terrains, and starts
                // with empty type and modifier.
                subListAddNewItem(containerWalkTerrain,"","",itemsTerrainGroups);
            }
        });

        LinearLayout containerEffectAffectTurnsLeft = view.findViewById(R.id.expandable_trnEffectAffectTurnsLeft);
        Button buttonEffectAffectTurnsLeft = view.findViewById(R.id.button_add_trnEffectAffectTurnsLeft);
        buttonEffectAffectTurnsLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The effect-turns row offers the effect ids. Its number field holds the turn
                // count that is joined as "turns:effect" on read.
                subListAddNewItem(containerEffectAffectTurnsLeft,"","",itemsEffects);
            }
        });

        LinearLayout containerBonus = view.findViewById(R.id.expandable_trnBonusList);
        Button buttonBonus = view.findViewById(R.id.button_add_trnBonusList);
        buttonBonus.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The bonus row offers categories, with its modifier and modifier-value fields
                // left empty; on read, empty numbers fall back to 0.
                subListAddNewItemMultiUnits(containerBonus,"","","");
            }
        });

        LinearLayout containerVisual = view.findViewById(R.id.expandable_visuals);
        Button buttonVisual = view.findViewById(R.id.button_add_visuals);
        buttonVisual.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passing null builds a visual row with no image and no prefilled fields; the user
                // picks an image through the row's own button.
                subListAddNewItemVisuals(containerVisual, null);
            }
        });

        // A positive selected type preloads that unit's sample. Zero or below leaves the form
        // blank. Saving a valid draft sets this value to the draft's id, so reopening the editor
        // reloads it.
        if (GameForm.modifyUnitsModeSelectedUnitType > 0)
        {
            formLoadUnitTypeToForm(GameForm.modifyUnitsModeSelectedUnitType,view);
        }

        // Each of these only attaches a click listener; none of them reads the form until its
        // button is pressed.
        buttonLoadUnit(view);
        buttonSendUnit(view);
        buttonSendUpdate(view);
        buttonSaveUnitDraft(view);
        buttonLoadUnitDraft(view);

        // Initialize activity result launcher for file picking
        filePickerLauncher =
            registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>()
                {
                    @Override
                    public void onActivityResult(ActivityResult result)
                    {
                        // A cancelled or failed pick returns a result code other than RESULT_OK
                        // and changes nothing.
                        if (result.getResultCode() == Activity.RESULT_OK)
                        {
                            Intent data = result.getData();
                            if (data != null)
                            {
                                Uri imageUri = data.getData();
                                // currentTargetView is set by the visual row's image button right
                                // before launch. Without it, the picked image would have no row to
                                // go into.
                                if (imageUri != null && currentTargetView != null)
                                {
                                    // A persisted grant keeps the URI readable after the app
                                    // restarts. This matters because a saved draft stores imgURI
                                    // and reloads the image through it later.
                                    requireContext().getContentResolver().takePersistableUriPermission(
                                        imageUri,
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                                    // The row is captured once, so the image display and the size
                                    // label both go to the same item.
                                    View curV = currentTargetView;

                                    visualShowImageByUri(curV,imageUri);

                                    Button imgNameButton = currentTargetView.findViewById(R.id.button_UiVisual_imgName);
                                    // The check mark on the row's image button marks that a device
                                    // image is now attached.
                                    imgNameButton.setText("✔"); // X or ✔
                                }
                            }
                        }
                    }
                }
            );

        EditText image_url = view.findViewById(R.id.edit_urlImage);

        image_url.addTextChangedListener(new TextWatcher()
        {
            @Override public void beforeTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Every edit clears the old preview first, so an invalid or failing URL never
                // leaves a stale image behind.
                String url = editable.toString();
                ImageView imageView = view.findViewById(R.id.image_urlImage);
                imageView.setImageDrawable(null); // Clear old image

                // Empty text counts as valid here, so clearing the field also clears its error
                // mark.
                if (isValidImageUrl(url))
                {
                    image_url.setError(null);

                    // Load image in background thread
                    new Thread(() ->
                    {
                        // try-with-resources closes the stream whether decoding succeeds or
                        // throws.
                        try (InputStream in = new URL(url).openStream())
                        {
                            // decodeStream returns null when the data is not a bitmap it can
                            // decode, and setting a null bitmap leaves the preview empty.
                            Bitmap bitmap = BitmapFactory.decodeStream(in);
                            // Views can only be touched on the UI thread, so the result is posted
                            // back there through the SDK helper.
                            AppLovinSdkUtils.runOnUiThread(() ->
                            {
                                // Only the download for the URL still in the box is shown.
                                if (url.equals(image_url.getText().toString()))
                                {
                                    imageView.setImageBitmap(bitmap);
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            // Download or decode failures are only logged; the preview stays
                            // cleared from the step above.
                            e.printStackTrace();
                        }
                    }).start();
                }
                else
                {
                    // The error mark stays on the field until the text becomes empty or ends in an
                    // accepted image extension.
                    image_url.setError("Image needed(PNG, SVG ...)");
                }
            }
        });

        Button load_unit_from_wikidoc = view.findViewById(R.id.button_urlDoc);
        load_unit_from_wikidoc.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Asks for confirmation first, because the name, description and image fields may
                // be overwritten.
                VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
                dialog.txtTitle.setText(R.string.ZTS_Confirmation);
                dialog.txtMsg.setText("Update name, description and image link based on wikipedia url?");

                dialog.btOK.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        String urlDoc = ((EditText) view.findViewById(R.id.edit_urlDoc)).getText().toString();
                        // Only a URL containing "wikipedia" is read. Any other text just closes
                        // the dialog without changes.
                        if (urlDoc.contains("wikipedia"))
                        {
                            // Off main thread
                            new Thread(() ->
                            {
                                // readWikiUnit runs on its own thread because it reads the page.
                                // The returned map is keyed by TMPL_NAME, TMPL_DESC_KNOWN_OF and
                                // TMPL_IMG.
                                Map<String, String> fields = WikiReader.readWikiUnit(urlDoc);

                                // The fields are applied on the main looper because
                                // updateWikiBasedFields writes into views.
                                new Handler(Looper.getMainLooper()).post(() ->
                                {
                                    Log.e("WIKI", "Name: " + fields.get("TMPL_NAME"));
                                    updateWikiBasedFields(view, fields);
                                });
                            }).start();
                        }
                        // The dialog closes at once, while the page read goes on in the background
                        // and fills the fields when done.
                        dialog.cancel();
                    }
                });

                dialog.show();
            }
        });

        return view;
    }

    /**
     * Set in onCreateView by registerForActivityResult; the image buttons of the visual rows
     * launch the picker through it.
     */
    private ActivityResultLauncher<Intent> filePickerLauncher;
    /**
     * Only the latest row is held. If a second row opens the picker before the first result
     * arrives, the result goes to that second row.
     */
    private View currentTargetView = null; // Item view that opened the file picker

    /**
     * Each of the three values overwrites its field only when it is non-empty, so keys missing
     * from the map keep what the user typed. Setting the image URL fires the URL field's watcher,
     * which starts the preview download.
     */
    private void updateWikiBasedFields(View view, Map<String, String> fields)
    {
        final String templateTitle = fields.get("TMPL_NAME");
        final String template_description = fields.get("TMPL_DESC_KNOWN_OF");
        final String template_imgUrl = fields.get("TMPL_IMG");

        if (!Tools.isStrEmpty(templateTitle))
        {
            ((EditText) view.findViewById(R.id.edit_stringsName)).setText(templateTitle);
        }
        if (!Tools.isStrEmpty(template_description))
        {
            ((EditText) view.findViewById(R.id.edit_stringsDesc)).setText(template_description);
        }
        if (!Tools.isStrEmpty(template_imgUrl))
        {
            ((EditText) view.findViewById(R.id.edit_urlImage)).setText(template_imgUrl);
        }
    }

    private boolean isValidImageUrl(String url)
    {
        if (url == null || Tools.isStrEmpty(url))
        {
            // Empty counts as valid so an empty field shows no error; the caller then clears the
            // preview.
            return true;
        }
        if (url.toLowerCase().contains("file:"))
        {
            return false;
        }
        // matches must cover the whole string; the leading ".*" lets anything stand before the
        // final dot and extension.
        return url.toLowerCase().matches(".*\\.(png|jpg|jpeg|gif|webp|bmp|svg)$");
    }

    /**
     * Shows a device image picked by URI in a visual row. It decodes the bitmap through the
     * content resolver, records the URI and pixel size in the image view's tags, updates the size
     * label and the column count, and writes the file name into the row's name field.
     */
    private void visualShowImageByUri(View curV, Uri imageUri)
    {
        Bitmap bitmap = null;
        ImageView imageView = curV.findViewById(R.id.image_UiVisual_imgName);

        try
        {
            // Reads the whole image through the content resolver. Any failure is logged and leaves
            // bitmap null.
            bitmap = android.provider.MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), imageUri);
        }
        catch (Exception e)
        {
            Log.e("UNIT_EDITOR", "Image picking error:" + e.getMessage().toString());
        }

        // -1 marks an unknown size. It flows into the tags and into the size label when decoding
        // failed.
        int width = -1 ;
        int height =  -1;
        if (bitmap != null)
        {
            imageView.setImageBitmap(bitmap);

            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }
        // The URI overload stores the URI and clears the asset-path tag.
        // formReadUnitFromFormVisuals relies on the URI tag being set only for device images.
        setImageUriOrName(imageView,imageUri, width, height);

        // true makes a width that is a whole number of tiles overwrite the row's column count.
        visualUpdateImageSizesDisplay(curV,width,height,true);

        EditText numberField = curV.findViewById(R.id.number_UiVisual_imgName);
        String imageName = "";
        try
        {
            // The shown file name is what formReadUnitFromFormVisuals stores as imgName, next to
            // imgURI.
            imageName = Tools.getFileNameFromUri(imageUri);
        }
        catch (Exception e)
        {
            Log.e("UNIT_EDITOR", "Image name showing error:" + e);
            // When the name can't be read, this placeholder text is what later becomes imgName.
            imageName = "ERROR: inaccessible";
        }

        numberField.setText(imageName);
    }

    /**
     * Writes "width x height" into the row's size label and flags it red when either side is not a
     * whole number of tiles. When updateByNewWidth is set and the width fits, it also sets the
     * column count to width / MAP_TILE_PIXELS.
     */
    private void visualUpdateImageSizesDisplay(View curV, int width, int height, boolean updateByNewWidth)
    {
        boolean isUnconventionalSize = false;

        // The unknown size -1 leaves a remainder of -1 in Java for any tile size above 1, so a
        // failed decode is always flagged red.
        if (width % Defines.MAP_TILE_PIXELS != 0)
        {
            isUnconventionalSize = true;
        }
        else if (updateByNewWidth)
        {
            // For a tile of T pixels, an image 4T wide gives 4 columns. A width that is not a
            // multiple of T never reaches here, so the column field keeps its old value.
            int numCols = width / Defines.MAP_TILE_PIXELS;
            EditText numberField = curV.findViewById(R.id.edit_UiVisual_imgColumns);
            numberField.setText(numCols + "");
        }
        // Height only sets the flag; no row count is derived from it.
        if (height % Defines.MAP_TILE_PIXELS != 0)
        {
            isUnconventionalSize = true;
        }

        TextView wtxt = curV.findViewById(R.id.text_UiVisual_imgWH);
        wtxt.setText(width + " x " + height);

        // Red plus the suffix marks the odd size. Black is set again explicitly because the same
        // label is reused when another image is picked.
        if (isUnconventionalSize)
        {
            wtxt.setTextColor(Color.RED);
            wtxt.setText(width + " x " + height + " (Unconventional size)");
        }
        else
        {
            wtxt.setTextColor(Color.BLACK);
        }
    }

    /**
     * Shows a packaged asset image in a visual row, with the same size label and tags as the URI
     * path. It passes false so the saved column count is not recomputed from the width.
     */
    private void visualShowImageByAssetImage(View curV, String assetImage)
    {
        // The base path plus the asset name goes into the asset tag. The bare name goes into the
        // name field, which is what a later read stores as imgName.
        String fullPathUri = Defines.basePath + assetImage;

        ImageView imageView = curV.findViewById(R.id.image_UiVisual_imgName);

        Bitmap bitmap = null;
        try
        {
            // Any failure to get the bitmap is swallowed, leaving the size at -1 x -1 and the
            // label red.
            bitmap = PreparedTextures.getBitmap(ZTSApplication.getContext(),assetImage);
        }
        catch (Exception e)
        {

        }

        int width = -1 ;
        int height =  -1;
        if (bitmap != null)
        {
            imageView.setImageBitmap(bitmap);

            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }
        // The String overload clears the URI tag, so a row shown from an asset never sends an
        // imgURI on read.
        setImageUriOrName(imageView,fullPathUri, width, height);

        visualUpdateImageSizesDisplay(curV,width,height, false);

        EditText numberField = curV.findViewById(R.id.number_UiVisual_imgName);

        // The bare asset name, not the full path, is shown and read back as imgName.
        numberField.setText(assetImage);
    }

    /**
     * The image view's tags carry the state that formReadUnitFromFormVisuals reads back. Exactly
     * one of the URI and asset-path tags is set, and the sizes are stored as strings because the
     * reader parses them with Integer.parseInt.
     */
    private void setImageUriOrName(ImageView imageView, Uri imgUri, int width, int height)
    {
        imageView.setTag(R.id.tag_image_uri, imgUri.toString());
        imageView.setTag(R.id.tag_image_asset_image_full_path, null);
        imageView.setTag(R.id.tag_image_width, width + "");
        imageView.setTag(R.id.tag_image_height, height + "");
    }

    /**
     * Mirror of the URI overload: clears the URI tag and stores the asset path together with the
     * same string sizes.
     */
    private void setImageUriOrName(ImageView imageView, String imgName, int width, int height)
    {
        imageView.setTag(R.id.tag_image_uri, null);
        imageView.setTag(R.id.tag_image_asset_image_full_path, imgName);
        imageView.setTag(R.id.tag_image_width, width + "");
        imageView.setTag(R.id.tag_image_height, height + "");
    }


    /**
     * Wires the load button. It opens the unit-type chooser, asks for confirmation, and then loads
     * either a draft or a built-in sample into the form.
     */
    private void buttonLoadUnit(View view)
    {
        Button loadUnit = view.findViewById(R.id.button_loadUnit);
        loadUnit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final UiDialogs dlgs  = new UiDialogs(null);

                dlgs.showDialogBuildForMapEditorUnitTypeSelect(getActivity(), new BuildableListFragment.OnBuildableClickListener()
                {
                    @Override
                    public boolean onBuildableClick(BuildableListFragment.BuildableListDataContainer data, boolean cancelled, boolean isLongClick)
                    {
                        // A cancelled choice leaves the form unchanged and opens no confirmation.
                        if (!cancelled)
                        {
                            VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
                            dialog.txtTitle.setText(R.string.ZTS_Confirmation);
                            dialog.txtMsg.setText("Are you sure to load?\nAll changes can be lost.");

                            dialog.btOK.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // data.clazz holds the chosen unit type id. A null id or a
                                    // draft id is looked up in the local drafts; any other id is
                                    // loaded from the built-in samples.
                                    Integer unitType = data.clazz;
                                    if (unitType == null || Unit.isUnitDraft(unitType))
                                    {
                                        boolean found = false;
                                        // Linear search through the saved drafts; the first draft
                                        // with a matching localUnitTypeID wins.
                                        for (LocalUnitDrafts.UnitDraft df : LocalUnitDrafts.getListDrafts())
                                        {
                                            if (unitType == df.localUnitTypeID)
                                            {
                                                formLoadUdToForm(view,df.ud,true);
                                                found = true;
                                                break;
                                            }
                                        }
                                        // When no draft matches, the form is left as it was and
                                        // only a log line records the miss.
                                        if (!found)
                                        {
                                            Log.e("UNIT_EDITOR","Unit load could not find draft unit");
                                            dialog.cancel();
                                            return;
                                        }
                                    }
                                    else
                                    {
                                        // Built-in units go through formLoadUnitTypeToForm, which
                                        // also refills the name and description from the sample.
                                        formLoadUnitTypeToForm(unitType,view);
                                    }
                                    dialog.cancel();
                                }
                            });
                            dialog.show();
                        }

                        return true;
                    }
                });
            }
        });
    }

    /**
     * Turns a unit definition into pretty-printed JSON. With isUplodable false this is the plain
     * Gson output of the whole object. With true, the text is reordered against the bundled
     * template, cleaned with the keep and drop sets below, compressed, given inlined crop
     * rectangles and a cleaned bonus list, in that order, with each step taking the previous
     * step's output.
     */
    public static String sendUnitEditGenerateJson(Ui.UiUnit.UnitDefinition UnitDefinition, boolean isUplodable)
    {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        String jsonToSend = gson.toJson(UnitDefinition);

        if (isUplodable)
        {
            String templateJson = "";
            try
            {
                // When the template asset can't be read, the error is logged and an empty template
                // is still passed on to reorderJson.
                templateJson = FileManager.readAssetTextFile(ZTSApplication.getContext(), Defines.UNITS_STATSHEET_EXAMPLE_TEMPLATE_FILENAME);
            }
            catch (Exception e)
            {
                Log.e("UNIT_EDIT","filenotfound:" + Defines.UNITS_STATSHEET_EXAMPLE_TEMPLATE_FILENAME + android.util.Log.getStackTraceString(e));
            }
            jsonToSend = JsonReorderer.reorderJson(jsonToSend, templateJson);

            // The first set is handed to cleanJson as fields that are always kept and the second
            // as fields that are dropped. Technology units swap in a shorter keep set that leaves
            // out hpMax, power, rangeAttack and the two armors.
            Set<String> alwaysFields = new HashSet<>(Arrays.asList(
                "unitType", "isTechnology", "costTurn",
                "top","left", "bottom", "right",
                "hpMax", "power", "rangeAttack", "armorPierce", "armorNormal"
            ));
            if (UnitDefinition.unitStatSheet.unit.isTechnology)
            {
                alwaysFields = new HashSet<>(Arrays.asList(
                    "unitType", "isTechnology", "costTurn",
                    "top","left", "bottom", "right"
                ));
            }
            Set<String> droppedFields = new HashSet<>(Arrays.asList(
                "unitStance", "className", "remainingAction", "imgURI", "name"
            ));
            jsonToSend = JsonReorderer.cleanJson(jsonToSend, true,true,true,true,alwaysFields,droppedFields);
            jsonToSend = JsonReorderer.compressSelectedObjectArrays(jsonToSend);

            jsonToSend = JsonReorderer.inlineCropToRect(jsonToSend);

            jsonToSend = JsonReorderer.cleanTrnBonusList(jsonToSend);
        }
        return jsonToSend;
    }

    /**
     * Parallel to soundEvents: index i names both the view ids autocomplete_<type>_soundPacks and
     * button_<type>_soundPacks and the event stored for them. For example, index 4 "heal" goes
     * with UNIT_HEAL, and "spell" goes with UNIT_CONVERT. Adding a sound needs an entry in both
     * arrays at the same index plus the matching views.
     */
    String[] soundTypes = {
        "attack",
        "move",
        "select",
        "damage",
        "heal",
        "mend",
        "spell"
    };

    /**
     * Must stay in the same order and of the same length as soundTypes, because loading and
     * reading both index the two arrays with the same i.
     */
    Ui.UiUnit.ESoundEvents[] soundEvents = {
        Ui.UiUnit.ESoundEvents.UNIT_ATTACK,
        Ui.UiUnit.ESoundEvents.UNIT_AFFIRM_MOVE,
        Ui.UiUnit.ESoundEvents.UNIT_SELECTED,
        Ui.UiUnit.ESoundEvents.UNIT_DAMAGE,
        Ui.UiUnit.ESoundEvents.UNIT_HEAL,
        Ui.UiUnit.ESoundEvents.UNIT_MEND_BUILD,
        Ui.UiUnit.ESoundEvents.UNIT_CONVERT
    };

    /**
     * Wires the "send as new" button. It passes false, so the sent JSON carries unitType 0 and the
     * attachment takes its name from the form's type id.
     */
    private void buttonSendUnit(View view)
    {
        Button sendUnitAsNew = view.findViewById(R.id.button_sendAsNew);
        sendUnitAsNew.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // remove update name
                sendUnitUpdateOrAsNew(view, false);
            }
        });
    }

    /**
     * Wires the draft save button. It reads the form into _ud, refuses a name that belongs to a
     * built-in unit, and otherwise stores the draft and reports whether processing found errors.
     */
    private void buttonSaveUnitDraft(View view)
    {
        Button saveDraft = view.findViewById(R.id.button_saveDraft);
        saveDraft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The form must be read first, because both the name check and the saved draft
                // come from _ud.
                formReadUnitFromForm(view);

                // translateUnitTypeNameToId gives -1 for unknown names. A new name, or a name
                // already held by a draft, passes the check below.
                int origUnit = FileHandling.translateUnitTypeNameToId(_ud.unitTypeName);

                if (origUnit != -1 && !Unit.isUnitDraft(origUnit))
                {
                    VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
                    dialog.txtTitle.setText(R.string.ZTS_Warning);
                    dialog.txtMsg.setText("You can not save with same name as an existing unit");
                    dialog.btCancel.setVisibility(View.GONE);
                    dialog.btOK.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                }
                else
                {
                    // The returned draft carries invalidityReason and localUnitTypeID. The spinner
                    // is rebuilt right after so the new draft shows up in it.
                    LocalUnitDrafts.UnitDraft uDraft = LocalUnitDrafts.addUnitDefinition(_ud);
                    loadListSavedDrafts(view);

                    String msg = "";
                    // With errors the draft is still stored. Only an error-free save becomes the
                    // preselected type that onCreateView reloads next time.
                    if (!Tools.isStrEmpty(uDraft.invalidityReason))
                    {
                        msg = "Unit processing has ERRORS, Unit is usable in mapeditor\n\nbut had errors: \n" + uDraft.invalidityReason;
                    }
                    else
                    {
                        GameForm.modifyUnitsModeSelectedUnitType = uDraft.localUnitTypeID;
                        msg = "Unit is usable in mapeditor from now";
                    }

                    VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
                    dialog.txtTitle.setText(R.string.ZTS_Confirmation);
                    dialog.txtMsg.setText("Saved as: " + _ud.unitTypeName + "\n" + msg);
                    dialog.btCancel.setVisibility(View.GONE);
                    dialog.btOK.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * Wires the draft load button. It takes the spinner position and, after confirmation, loads
     * the draft at the same index of getListUds. That index matches the spinner because
     * loadListSavedDrafts builds the spinner from the same list in the same order.
     */
    private void buttonLoadUnitDraft(View view)
    {
        Button loadDraft = view.findViewById(R.id.button_loadDraft);
        loadDraft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Spinner spinner = (Spinner) view.findViewById(R.id.spinner_unitDrafts);
                int selectedDraftPosition = spinner.getSelectedItemPosition();

                // An empty spinner reports -1, so nothing opens when there are no drafts.
                if (selectedDraftPosition >= 0)
                {
                    VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
                    dialog.txtTitle.setText(R.string.ZTS_Confirmation);
                    dialog.txtMsg.setText("Load the saved item?\n(all modification will be lost on the currently loaded one)");

                    dialog.btOK.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            ArrayList<Ui.UiUnit.UnitDefinition> uds = LocalUnitDrafts.getListUds();
                            // The size check runs when OK is pressed, since the list may have
                            // changed while the dialog was open.
                            if (uds.size() > selectedDraftPosition)
                            {
                                // The round trip through Gson gives a deep copy. formLoadUdToForm
                                // keeps the object as _ud, so without the copy, later form reads
                                // would write straight into the stored draft.
                                formLoadUdToForm(view, new Gson().fromJson(new Gson().toJson(uds.get(selectedDraftPosition)), Ui.UiUnit.UnitDefinition.class), true);
                            }
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * Reads the form, builds upload JSON with a temporarily changed type id and name, restores
     * them, then emails the JSON together with every picked image. With updateName false the unit
     * goes out as new (type 0). With true and a known copy source, the JSON and the file name take
     * the source unit's identity.
     */
    private void sendUnitUpdateOrAsNew(View view, boolean updateName)
    {
        formReadUnitFromForm(view);

        int saveType = _ud.unitType;
        String saveName = _ud.unitTypeName;
        if (!updateName)
        {
            // Only the JSON sees type 0; the saved value is put back right after the JSON is
            // built.
            _ud.unitType = 0;
        }
        else if (!Tools.isStrEmpty(_ud.unitTypeCopiedFrom))
        {
            // For example, a unit copied from ARCHER and renamed ARCHER_X is sent as an update
            // with unitTypeName ARCHER and ARCHER's id.
            _ud.unitTypeName = _ud.unitTypeCopiedFrom;
            _ud.unitType = FileHandling.translateUnitTypeNameToId(_ud.unitTypeCopiedFrom);
        }

        String jsonToSend = sendUnitEditGenerateJson(_ud,true);

        // Restores the form's values so _ud keeps matching the form for later saves and sends.
        _ud.unitType = saveType;
        _ud.unitTypeName = saveName;
        // Default attachment name: the type id lower-cased plus ".json", so ARCHER_X becomes
        // "archer_x.json".
        String fileNameToAttach = _ud.unitTypeName.toLowerCase() + ".json";

        if (updateName && !Tools.isStrEmpty(_ud.unitTypeCopiedFrom))
        {
            // For updates, the attachment takes the existing file name of the source unit's id
            // instead.
            fileNameToAttach = FileHandling.getFileNameOfUnitTypeID(FileHandling.translateUnitTypeNameToId(_ud.unitTypeCopiedFrom));
        }

        Log.e("UNITEDIT","json:" + jsonToSend);
        Uri unitFile = ZTSEmail.createJsonAttachmentFile(ZTSApplication.getContext(), jsonToSend, fileNameToAttach);

        ZTSEmail.EmailAttachments attachments = new ZTSEmail.EmailAttachments(unitFile);

        // Each device image URI is attached as its own file. The JSON already exists at this
        // point, and imgURI is among the dropped fields. Clearing imgURI here only changes _ud;
        // the row's image tag still holds the URI for the next read.
        if (_ud.uiDefinition.visuals != null)
        {
            for (Ui.UiUnit.UiDefinition.UiVisual visual : _ud.uiDefinition.visuals)
            {
                if (!Tools.isStrEmpty(visual.imgURI))
                {
                    attachments.addUri(Uri.parse(visual.imgURI));
                    visual.imgURI = null;
                }
            }
        }

        String prefix = "";
        if (updateName)
        {
            prefix = "UPDATE:";
        }

        // Subject layout: app prefix, ":UNIT_SND:", "UPDATE:" for updates, the file name, ":" and
        // the type id. For example, a new ARCHER_X gives
        // "<prefix>:UNIT_SND:archer_x.json:ARCHER_X".
        ZTSEmail.sendAnyEmail(getActivity(), new String[] { Defines.EMAIL_ZTS }, Defines.APP_PREFIX + ":UNIT_SND:" + prefix +  fileNameToAttach + ":" + _ud.unitTypeName,"Unit Attached", attachments, ZTSPacket.ESendAnyEmailTypes.Message);
    }

    private void buttonSendUpdate(View view)
    {
        Button sendUpdate = view.findViewById(R.id.button_sendUpdate);
        sendUpdate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendUnitUpdateOrAsNew(view, true);
            }
        });
    }

    /**
     * Loads a built-in unit. The sample's definition fills the form first, and then the name and
     * description fields are overwritten with the sample's display name and descriptive text. A
     * null sample leaves the form untouched, because formLoadUdToForm returns early.
     */
    private void formLoadUnitTypeToForm(int origUnitType, View view)
    {
        Ui.UiUnit.UnitDefinition ud = UnitSamples.getSampleOnDemandLoadForUnitEdit(origUnitType);

        formLoadUdToForm(view, ud, false);

        if (ud != null)
        {
            Unit origUnit = UnitSamples.getSample(origUnitType);
            String origUnitName = "";
            if (origUnit != null)
            {
                origUnitName = origUnit.name();
            }
            ((EditText) view.findViewById(R.id.edit_stringsName)).setText(origUnitName);
            ((EditText) view.findViewById(R.id.edit_stringsDesc)).setText(Unit.getDescriptiveTXT(ud.unitTypeName,""));
        }
    }

    /**
     * Writes a definition into every part of the form. readWriteForm fills the views that map to
     * Unit fields. Then each view it skips is filled by hand: names, decor sprites, sounds, arrow
     * sprites, weapon effects, walk terrain, effect turns, bonuses and visuals. Each hand-filled
     * group is cleared before refilling, so nothing from the previous unit remains. loadCleanDraft
     * does not change any step.
     */
    private void formLoadUdToForm(View view, Ui.UiUnit.UnitDefinition ud, boolean loadCleanDraft)
    {
        if (ud == null)
        {
            return;
        }

        isLoadRunning = true;
        // The given object becomes _ud itself, not a copy, so later form reads write into it.
        _ud = ud;

        int origUnit = ud.unitType;
        Log.e("UNITEDIT","1 Loading copied from:" + origUnit + " copyfrom:" + ud.unitTypeCopiedFrom);

        // The reflective pass must run before the hand-filled parts, because it walks the whole
        // view tree and the hand-filled views are excluded from it by name.
        readWriteForm(true,ud.unitStatSheet.unit, view);

        Log.e("UNITEDIT","2 Loading copied from:" + origUnit + " copyfrom:" + ud.unitTypeCopiedFrom);

        // The header label shows the copy source when there is one, otherwise the translated type
        // id. formReadUnitFromForm turns this label back into unitTypeCopiedFrom, so this label is
        // where that value comes from.
        if (!Tools.isStrEmpty(ud.unitTypeCopiedFrom))
        {
            ((TextView) view.findViewById(R.id.text_currentUnitName)).setText(ud.unitTypeCopiedFrom);
        }
        else
        {
            ((TextView) view.findViewById(R.id.text_currentUnitName)).setText(trn(ud.unitTypeName,""));
        }

        ((EditText) view.findViewById(R.id.edit_currentUnitNameID)).setText(ud.unitTypeName);
        ((EditText) view.findViewById(R.id.edit_stringsName)).setText(ud.stringsName);
        ((EditText) view.findViewById(R.id.edit_stringsDesc)).setText(ud.stringsDesc);

        ((EditText) view.findViewById(R.id.autocomplete_trnDecorMoveSpriteID)).setText(ud.uiDefinition.trnDecorMoveSpriteID);
        ((EditText) view.findViewById(R.id.autocomplete_trnDecorAttackSpriteID)).setText(ud.uiDefinition.trnDecorAttackSpriteID);
        ((EditText) view.findViewById(R.id.autocomplete_trnDecorMendSpriteID)).setText(ud.uiDefinition.trnDecorMendSpriteID);
        ((EditText) view.findViewById(R.id.autocomplete_trnDecorSpellcastSpriteID)).setText(ud.uiDefinition.trnDecorSpellcastSpriteID);

        // Every sound field is emptied first, so a unit without a pack for some event does not
        // keep the previous unit's pack name.
        for (String fld :  soundTypes)
        {
            String fieldId = "autocomplete_" + fld + "_soundPacks";

            // getIdentifier returns 0 when no view id with that name exists; such names are
            // skipped.
            int id = view.getResources().getIdentifier(fieldId, "id", view.getContext().getPackageName());
            if (id != 0)
            {
                EditText field = view.findViewById(id);
                if (field != null)
                {
                    field.setText("");
                }
            }
        }

        if (ud.soundDefinition != null)
        {
            if (ud.soundDefinition.soundPacks != null)
            {
                for (Ui.UiUnit.SoundPacks sp : ud.soundDefinition.soundPacks)
                {
                    // Finds the index whose event matches, fills that sound type's field and
                    // stops. A pack whose event is not in soundEvents is ignored, and for
                    // duplicate events the last pack wins.
                    for (int i = 0; i < soundEvents.length; i++)
                    {
                        if (sp.soundEvent != soundEvents[i])
                        {
                            continue;
                        }

                        String fieldId = "autocomplete_" + soundTypes[i] + "_soundPacks";

                        int id = view.getResources().getIdentifier(fieldId, "id", view.getContext().getPackageName());
                        if (id != 0)
                        {
                            EditText field = view.findViewById(id);
                            if (field != null)
                            {
                                field.setText(sp.packName);
                            }
                        }
                        break;
                    }
                }
            }
        }

        // Arrow fields are named after the enum constants. For example, ATTACK_ARROW maps to
        // autocomplete_ATTACK_ARROW_arrowSprites, which is the id loadListSpriteArrowSprites
        // attaches a list to.
        for (Ui.UiUnit.EUnitSpriteFeatureTypes spriteFeature : Ui.UiUnit.EUnitSpriteFeatureTypes.values())
        {
            String fieldId = "autocomplete_" + spriteFeature.toString() + "_arrowSprites";

            int id = view.getResources().getIdentifier(fieldId, "id", view.getContext().getPackageName());
            if (id != 0)
            {
                EditText field = view.findViewById(id);
                if (field != null)
                {
                    field.setText("");
                }
            }
        }

        // Same match-and-fill as for sounds. An arrow type without a field is skipped, and for
        // duplicate types the last one wins.
        if (ud.arrowSpriteDefinition != null)
        {
            if (ud.arrowSpriteDefinition.arrowSprites != null)
            {
                for (Ui.UiUnit.ArrowSprite as : ud.arrowSpriteDefinition.arrowSprites)
                {
                    for ( Ui.UiUnit.EUnitSpriteFeatureTypes asType : Ui.UiUnit.EUnitSpriteFeatureTypes.values())
                    {

                        if (as.arrowType != asType)
                        {
                            continue;
                        }

                        String fieldId = "autocomplete_" + asType.toString() + "_arrowSprites";

                        int id = view.getResources().getIdentifier(fieldId, "id", view.getContext().getPackageName());
                        if (id != 0)
                        {
                            EditText field = view.findViewById(id);
                            if (field != null)
                            {
                                field.setText(as.spriteName);
                            }
                        }
                        break;
                    }
                }
            }
        }

        // Empty defaults mean a unit without weapon effects clears all three fields.
        String castDefault = "";
        String castOptions = "";
        String weaponEffect = "";

        if (ud.unitStatSheet.unit.trnWeaponEffects != null)
        {
            for (Unit.TrnWeaponEffect tweff : ud.unitStatSheet.unit.trnWeaponEffects)
            {
                // Only the spellcast slot and the first weapon slot are shown; effects in other
                // slots are not put into the form. When a slot repeats, its last entry wins.
                int slot = Unit.getSlotByName(tweff.weaponSlot);
                if (slot == Unit.WEAPON_EFFECT_SLOT_SPELLCAST) // spellcast slot
                {
                    if (tweff.effOptions != null && tweff.effOptions.length > 0)
                    {
                        // The spellcast options are shown comma-joined and translated, while the
                        // default next to them is shown as the raw key.
                        castOptions = keyListToDelimited(Arrays.asList(tweff.effOptions));
                    }
                    castDefault = tweff.effDefault;
                }
                else if (slot == Unit.WEAPON_EFFECT_SLOT_WP_1) // first weapon slot
                {
                    if (tweff.effDefault != null)
                    {
                        // The weapon effect is shown translated; on read, trnToKey turns it back
                        // into the key.
                        weaponEffect = trn(tweff.effDefault, "");
                    }
                }
            }
        }
        ((EditText) view.findViewById(R.id.autocomplete_trnWeaponEffects_Weapon)).setText(weaponEffect);
        ((EditText) view.findViewById(R.id.autocomplete_trnWeaponEffects_Cast)).setText(castOptions);
        ((EditText) view.findViewById(R.id.autocomplete_trnWeaponEffects_CastDefault)).setText(castDefault);


        LinearLayout walkTerrain = view.findViewById(R.id.expandable_trnWalkTerrain);
        // Rows from the previous unit are removed and the reference field is emptied before
        // refilling.
        walkTerrain.removeAllViews();

        EditText refW_Unit =  view.findViewById(R.id.unit_refW_trnWalkTerrain);
        refW_Unit.setText("");

        if (ud.unitStatSheet.unit.trnWalkTerrain != null && ud.unitStatSheet.unit.trnWalkTerrain.length > 0)
        {
            for (Unit.WalkTerrain wt : ud.unitStatSheet.unit.trnWalkTerrain)
            {
                // An entry that copies terrain from another unit goes into the reference field,
                // not into a row. If there are several, the last one wins.
                if (ZTSPacket.isStrEmpty(wt.copyFromUnitTerrain))
                {
                    // The modifier is shown as float text, for example 0.5f becomes "0.5".
                    subListAddNewItem(walkTerrain,wt.terrainType,wt.modifier + "",itemsTerrainGroups);
                }
                else
                {
                    EditText trnText =  view.findViewById(R.id.unit_refW_trnWalkTerrain);
                    trnText.setText(trn(wt.copyFromUnitTerrain,""));
                }
            }
        }

        LinearLayout affectTurnsLeftContainer = view.findViewById(R.id.expandable_trnEffectAffectTurnsLeft);
        // Effect-turn rows are rebuilt from scratch, like the terrain rows.
        affectTurnsLeftContainer.removeAllViews();

        if (ud.unitStatSheet.unit.trnEffectAffectTurnsLeft != null && ud.unitStatSheet.unit.trnEffectAffectTurnsLeft.length > 0)
        {
            for (String effTurn : ud.unitStatSheet.unit.trnEffectAffectTurnsLeft)
            {
                try
                {
                    // Entries have the form "turns:effect", for example "3:X" shows the
                    // translation of X with 3 in the number field. An entry without a colon throws
                    // on index 1, is logged, and is skipped.
                    String[] splitTokens = effTurn.split(":");

                    String isp = splitTokens[0];
                    String nam = trn(splitTokens[1],"");
                    subListAddNewItem(affectTurnsLeftContainer, nam, isp + "", itemsEffects);
                }
                catch (Exception e)
                {
                    Log.e("UNIT_EDIT","Error on loading trnEffectAffectTurnsLeft:" + e);
                }
            }
        }

        LinearLayout bonus = view.findViewById(R.id.expandable_trnBonusList);
        // Bonus rows and the bonus reference field are cleared before refilling.
        bonus.removeAllViews();

        EditText refB_Unit = view.findViewById(R.id.unit_refB_trnBonusList);
        refB_Unit.setText("");

        if (ud.unitStatSheet.unit.trnBonusList != null && ud.unitStatSheet.unit.trnBonusList.length > 0)
        {
            for (Unit.Bonus b : ud.unitStatSheet.unit.trnBonusList)
            {
                // A bonus copied from another unit fills the reference field. Otherwise only
                // bonuses with at least one category become rows; a bonus listing only unit types
                // gets no row.
                if (ZTSPacket.isStrEmpty(b.copyFromUnitBonus))
                {
                    if (b.unitList.categories != null && b.unitList.categories.length > 0)
                    {
                        // The categories are shown comma-joined and translated, and the two
                        // numbers as float text.
                        subListAddNewItemMultiUnits(bonus,keyListToDelimited(Arrays.asList(b.unitList.categories)), b.modifier + "", b.modifierValue + "");
                    }
                }
                else
                {
                    EditText trnText =  view.findViewById(R.id.unit_refB_trnBonusList);
                    trnText.setText(trn(b.copyFromUnitBonus,""));
                }
            }
        }

        LinearLayout visualContainer = view.findViewById(R.id.expandable_visuals);
        // Visual rows are rebuilt, each prefilled from its definition by subListAddNewItemVisuals.
        visualContainer.removeAllViews();
        if (ud.uiDefinition.visuals != null && ud.uiDefinition.visuals.length > 0)
        {
            for (Ui.UiUnit.UiDefinition.UiVisual visual : ud.uiDefinition.visuals)
            {
                subListAddNewItemVisuals(visualContainer, visual);
            }
        }

        isLoadRunning = false;
    }

    /**
     * Adds a row with an autocomplete over list, a number field and a delete button. Deleting
     * removes the row from the container at once, and because reads walk the container's children,
     * the row is gone from the next read too.
     */
    private void subListAddNewItem(LinearLayout container, String text, String text2, ArrayList<String> list)
    {
        View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.unit_editor_itemview_value_and_list, container, false);

        AutoCompleteTextView autoComp = itemView.findViewById(R.id.autocomplete_subitem);
        autoComp.setText(text);

        EditText number = itemView.findViewById(R.id.number_subitem);
        number.setText(text2);

        Button dropdown = itemView.findViewById(R.id.button_subitem);

        setupAnyAutoCompleteComponent(autoComp, dropdown, list);

        View deleteButton = itemView.findViewById(R.id.button_del_subitem);
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                container.removeView(itemView);
            }
        });

        container.addView(itemView);
    }

    /**
     * Like subListAddNewItem, but the text field takes comma-separated categories and the second
     * number field is optional. It is only filled when the layout has it.
     */
    private void subListAddNewItemMultiUnits(LinearLayout container, String text, String number1, String number2)
    {
        View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.unit_editor_itemview_value_and_multilist, container, false);

        AutoCompleteTextView autoComp = itemView.findViewById(R.id.autocomplete_subitem);
        autoComp.setText(text);
        EditText nValue = itemView.findViewById(R.id.number_subitem);
        nValue.setText(number1);
        EditText nValue2 = itemView.findViewById(R.id.number_subitem2);
        if (nValue2 != null)
        {
            nValue2.setText(number2);
        }

        Button dropdown = itemView.findViewById(R.id.button_subitem);
        // Bonus rows always offer itemsCategories, whichever list object that field holds at the
        // moment the row is built.
        setupAnyAutoCompleteComponent(autoComp, dropdown, itemsCategories);

        View deleteButton = itemView.findViewById(R.id.button_del_subitem);
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                container.removeView(itemView);
            }
        });

        container.addView(itemView);
    }

    /**
     * Builds one visual row. Its delete button asks for confirmation, and its image button opens
     * the document picker for this row. When a definition is given, its image and every field are
     * prefilled, and the overlap rows are derived from its image parts or short form.
     */
    private void subListAddNewItemVisuals(LinearLayout container, Ui.UiUnit.UiDefinition.UiVisual initializeHere)
    {
        int itemResource = R.layout.unit_editor_itemview_visuals;
        View itemView = LayoutInflater.from(getActivity()).inflate(itemResource, container, false);

        View deleteButton = itemView.findViewById(R.id.button_del_subitem);
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
                dialog.txtTitle.setText(R.string.ZTS_Confirmation);
                dialog.txtMsg.setText("Are you sure you want to delete?");
                dialog.btOK.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The row leaves the container only after OK, so a cancelled dialog keeps
                        // it.
                        container.removeView(itemView);
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        });

        View imgName = itemView.findViewById(R.id.button_UiVisual_imgName);
        imgName.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Save the view that triggered the picker
                currentTargetView = itemView;

                // Prepare the file picker intent
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                // ACTION_OPEN_DOCUMENT with an openable image type returns URIs that allow
                // takePersistableUriPermission in the result handler.
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // EXTRA_LOCAL_ONLY asks the picker to show only images already on the device.
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);  // Ensures only local files are shown
                filePickerLauncher.launch(Intent.createChooser(intent, "Select Image"));
            }
        });

        if (initializeHere != null)
        {
            // A stored device URI takes precedence over an asset name when both are set.
            if (!Tools.isStrEmpty(initializeHere.imgURI))
            {
                visualShowImageByUri(itemView, Uri.parse(initializeHere.imgURI));
            }
            else if (!Tools.isStrEmpty(initializeHere.imgName))
            {
                visualShowImageByAssetImage(itemView, initializeHere.imgName);
            }

            ((EditText) itemView.findViewById(R.id.edit_UiVisual_animBlocksTillFrameNr)).setText(initializeHere.animBlocksTillFrameNr + "");
            ((EditText) itemView.findViewById(R.id.edit_UiVisual_animLoopCount)).setText(initializeHere.animLoopCount + "");
            ((EditText) itemView.findViewById(R.id.edit_UiVisual_autoSpriteShift)).setText(initializeHere.autoSpriteShift + "");
            ((EditText) itemView.findViewById(R.id.edit_UiVisual_imgColumns)).setText(initializeHere.imgColumns + "");
            ((EditText) itemView.findViewById(R.id.edit_UiVisual_typeExtra)).setText(initializeHere.typeExtra + "");
            ((AutoCompleteTextView) itemView.findViewById(R.id.autocomplete_UiVisual_type)).setText(initializeHere.type != null ? initializeHere.type.toString() : "");
            ((EditText) itemView.findViewById(R.id.edit_UiVisual_shiftIndicatorsDown)).setText(initializeHere.shiftIndicatorsDown + "");
            ((EditText) itemView.findViewById(R.id.edit_UiVisual_types_typeExtraString)).setText(transformVisualTypesToForm(initializeHere.types) + "");
            ((EditText) itemView.findViewById(R.id.edit_UiVisual_animFramePreDelayRandom)).setText(transformVisualPreDelaysToForm(initializeHere.animFramePreDelayRandom) + "");
            ((EditText) itemView.findViewById(R.id.edit_UiVisual_animFrameDurations)).setText(transformVisualFormDurationsToForm(initializeHere.animFrameDuration,initializeHere.animFrameDurations) + "");

            // The overlap comes from the image parts when there are any. It is 1 for the
            // OVERLAP_1x2 short form and 0 otherwise, which mirrors how
            // formReadUnitFromFormVisuals chooses between these forms.
            int overlap = 0;

            if (initializeHere.imageDefParts != null)
            {
                int tile = Defines.MAP_TILE_PIXELS;
                // For parts written by this editor with 3 rows and 1 overlap row, the overlap
                // part's crop ends at T, so this gives 1 and the row shows the same overlap it was
                // saved with.
                overlap = detectUnitOverlapAndHeight(initializeHere.imageDefParts,tile);
                Log.e("UNITEDIT","overlap:" + overlap);
            }
            else if (initializeHere.imageDefShort == Ui.UiUnit.UiDefinition.UiVisual.EImageDefShort.OVERLAP_1x2)
            {
                overlap = 1;
            }
            EditText overlapF = itemView.findViewById(R.id.edit_UiVisual_overlapAbove);
            overlapF.setText(overlap + "");
        }

        // The visual type dropdown offers the enum names untranslated, because the read side
        // parses them with valueOf.
        AutoCompleteTextView autoComp = itemView.findViewById(R.id.autocomplete_UiVisual_type);
        Button dropdown = itemView.findViewById(R.id.button_UiVisual_type);
        setupAnyAutoCompleteComponent(autoComp, dropdown, itemsVisualTypes);

        container.addView(itemView);
    }

    /**
     * Returns how many whole tile rows the OVERLAPS-layer parts reach down to: the largest crop
     * bottom among those parts divided by tileHeight. Null or empty input gives 0, parts without a
     * crop are ignored, and with no OVERLAPS part the result is 0.
     */
    public static int detectUnitOverlapAndHeight(Ui.UiUnit.UiDefinition.UiImageDefPart[] parts, int tileHeight)
    {
        if (parts == null || parts.length == 0) return 0;

        int totalFullHeight = 0;
        int topLayerBottom = 0;
        int topLayerTop = Integer.MAX_VALUE;

        for (Ui.UiUnit.UiDefinition.UiImageDefPart part : parts)
        {
            final Rect crop = part.cropToRect;
            if (crop == null)
            {
                continue;
            }

            int bottom = crop.bottom;
            int top = crop.top;

            // Overall height and topmost edge are tracked over all parts, but only the overlap row
            // count is returned.
            totalFullHeight = Math.max(totalFullHeight, bottom);
            topLayerTop = Math.min(topLayerTop, top);

            if (part.layer == PreparedSprites.ETargetedLayers.OVERLAPS)
            {
                topLayerBottom = Math.max(topLayerBottom, bottom);
            }
        }

        int totalHeight = totalFullHeight / tileHeight;
        // Integer division truncates, so an overlap crop ending at 1.5 tiles counts as 1 row.
        int overlapRows = topLayerBottom / tileHeight;

        return overlapRows;
    }

    /**
     * Splits a comma list into the first duration and the rest. "100, 50, 75" gives
     * animFrameDuration 100 and animFrameDurations [50, 75], and "100" gives 100 with an empty
     * array. Empty input, or any token that isn't a whole number, returns without touching the
     * visual.
     */
    private void transformVisualFormDurationsFromForm(String formDurations, Ui.UiUnit.UiDefinition.UiVisual targetVisual)
    {
        if (formDurations == null || formDurations.trim().isEmpty())
        {
            return;
        }

        String[] tokens = formDurations.split(",");
        int firstValue = 0;
        long[] rest = null;

        List<Long> restList = new ArrayList<>();
        boolean setFirst = false;

        for (String token : tokens)
        {
            String trimmed = token.trim();
            if (!trimmed.isEmpty())
            {
                try
                {
                    long val = Long.parseLong(trimmed);
                    if (!setFirst)
                    {
                        // The first value is cast from long to int; values beyond the int range
                        // wrap.
                        firstValue = (int) val;
                        setFirst = true;                       }
                    else
                    {
                        restList.add(val);
                    }
                }
                catch (NumberFormatException e)
                {
                    return;
                }
            }
        }

        // When every token was blank, for example ",", setFirst stays false, so the visual ends up
        // with a null array and a first duration of 0.
        if (setFirst)
        {
            if (restList.isEmpty())
            {
                rest = new long[0];
            }
            else
            {
                rest = new long[restList.size()];
                for (int i = 0; i < restList.size(); i++)
                {
                    rest[i] = restList.get(i);
                }
            }
        }

        targetVisual.animFrameDurations = rest;
        targetVisual.animFrameDuration = firstValue;
    }

    /**
     * Inverse of the read: 100 with [50, 75] gives "100,50,75". A null first duration leaves just
     * the rest, with no leading comma.
     */
    private String transformVisualFormDurationsToForm(Integer frameDuration,long[] frameDurations)
    {
        StringBuilder builder = new StringBuilder();

        if (frameDuration != null)
        {
            builder.append(frameDuration);
        }

        if (frameDurations != null && frameDurations.length > 0)
        {
            for (long duration : frameDurations)
            {
                if (builder.length() > 0)
                {
                    builder.append(",");
                }
                builder.append(duration);
            }
        }

        return builder.toString();
    }

    /**
     * Parses a comma list of pre-delays. Bad tokens are skipped rather than aborting the parse, so
     * "10, x, 20" gives [10, 20]. Empty input, or input with no valid numbers, gives null, which
     * leaves the field out of the JSON.
     */
    private int[] transformVisualPreDelaysFromForm(String formPreDelays)
    {
        if (formPreDelays == null || formPreDelays.trim().isEmpty())
        {
            return null;
        }

        List<Integer> resultList = new ArrayList<>();
        String[] tokens = formPreDelays.split(",");

        for (String token : tokens)
        {
            String trimmed = token.trim();
            if (!trimmed.isEmpty())
            {
                try
                {
                    int value = Integer.parseInt(trimmed);
                    resultList.add(value);
                }
                catch (NumberFormatException e)
                {
                    // Invalid number, skip
                }
            }
        }

        if (resultList.isEmpty())
        {
            return null;
        }

        int[] delays = new int[resultList.size()];
        for (int i = 0; i < resultList.size(); i++)
        {
            delays[i] = resultList.get(i);
        }

        return delays;
    }

    /**
     * Joins with a bare comma, so [10, 20] shows as "10,20", which the parser above reads back
     * unchanged.
     */
    private String transformVisualPreDelaysToForm(int[] delays)
    {
        if (delays == null || delays.length == 0)
        {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < delays.length; i++)
        {
            if (i > 0)
            {
                sb.append(",");
            }
            sb.append(delays[i]);
        }

        return sb.toString();
    }

    /**
     * Splits on "/" and makes one visual type per non-blank token, each with the row's generic
     * type. "A / B" gives two entries with typeExtraString "A" and "B". No tokens gives null.
     */
    private Ui.UiUnit.UiDefinition.UiVisualType[] transformVisualTypesFromForm(String forms, Ui.UiUnit.UiDefinition.EUiVisualType genericType)
    {
        if (forms == null || forms.trim().isEmpty())
        {
            return null;
        }

        String[] tokens = forms.split("/");
        List<Ui.UiUnit.UiDefinition.UiVisualType> list = new ArrayList<>();

        for (String token : tokens)
        {
            String trimmed = token.trim();
            if (!trimmed.isEmpty())
            {
                Ui.UiUnit.UiDefinition.UiVisualType visualType = new Ui.UiUnit.UiDefinition.UiVisualType();
                visualType.type = genericType;
                visualType.typeExtraString = trimmed;
                list.add(visualType);
            }
        }

        if (list.isEmpty())
        {
            return null;
        }

        return list.toArray(new Ui.UiUnit.UiDefinition.UiVisualType[0]);
    }

    /**
     * Inverse of the parser: joins each typeExtraString with "/". Only the extra strings are
     * shown, because the type comes from the row's own type field.
     */
    private String transformVisualTypesToForm(Ui.UiUnit.UiDefinition.UiVisualType[] visualFormTypes)
    {
        if (visualFormTypes == null || visualFormTypes.length == 0)
        {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        for (Ui.UiUnit.UiDefinition.UiVisualType vft : visualFormTypes)
        {
            if (sb.length() > 0)
            {
                sb.append("/");
            }
            sb.append(vft.typeExtraString);
        }

        return sb.toString();
    }

    /**
     * Reads every part of the form into _ud, in the same order formLoadUdToForm wrote it. First
     * the reflective pass over Unit fields, then names and the header label, decor sprites,
     * sounds, arrow sprites, weapon effects, terrain, effect turns, bonuses and finally the visual
     * rows. Empty groups are written as null so they are left out of the JSON.
     */
    private void formReadUnitFromForm(View view)
    {
        // Reading before anything was loaded starts from an empty definition with all four parts,
        // so the field writes below have a target.
        if (_ud == null)
        {
            _ud = new Ui.UiUnit.UnitDefinition();
            _ud.uiDefinition = new Ui.UiUnit.UiDefinition();
            _ud.unitStatSheet = new Ui.UiUnit.UnitStatSheet();
            _ud.soundDefinition = new Ui.UiUnit.SoundDefinition();
            _ud.arrowSpriteDefinition = new Ui.UiUnit.ArrowSpriteDefinition();
        }

        // The reflective pass skips the views handled by hand below, so its order relative to them
        // does not matter.
        readWriteForm(false,_ud.unitStatSheet.unit, view);

        _ud.unitTypeName = ((EditText) view.findViewById(R.id.edit_currentUnitNameID)).getText().toString();
        _ud.stringsName = ((EditText) view.findViewById(R.id.edit_stringsName)).getText().toString();
        _ud.stringsDesc = ((EditText) view.findViewById(R.id.edit_stringsDesc)).getText().toString();

        String origUnitName = ((TextView) view.findViewById(R.id.text_currentUnitName)).getText().toString();
        // The header label is turned back into a key; empty text gives null, which means the unit
        // is not a copy.
        _ud.unitTypeCopiedFrom = trnToKey(origUnitName);

        _ud.uiDefinition.trnDecorMoveSpriteID = ((EditText) view.findViewById(R.id.autocomplete_trnDecorMoveSpriteID)).getText().toString();
        _ud.uiDefinition.trnDecorAttackSpriteID = ((EditText) view.findViewById(R.id.autocomplete_trnDecorAttackSpriteID)).getText().toString();
        _ud.uiDefinition.trnDecorMendSpriteID = ((EditText) view.findViewById(R.id.autocomplete_trnDecorMendSpriteID)).getText().toString();
        _ud.uiDefinition.trnDecorSpellcastSpriteID = ((EditText) view.findViewById(R.id.autocomplete_trnDecorSpellcastSpriteID)).getText().toString();

        // Only non-empty sound fields become packs, in soundTypes order. When none is filled,
        // soundDefinition is set to null so Gson leaves it out.
        ArrayList<Ui.UiUnit.SoundPacks> soundPacks = new ArrayList<>();

        boolean atLeast1sound = false;
        for (int i = 0; i < soundTypes.length; i++)
        {
            String fieldId = "autocomplete_" + soundTypes[i] + "_soundPacks";

            int id = view.getResources().getIdentifier(fieldId, "id", view.getContext().getPackageName());
            if (id != 0)
            {
                EditText field = view.findViewById(id);
                if (field != null)
                {
                    String value = field.getText().toString().trim();
                    if (!ZTSPacket.isStrEmpty(value))
                    {
                        Ui.UiUnit.SoundPacks sp = new Ui.UiUnit.SoundPacks();
                        sp.soundEvent = soundEvents[i];
                        sp.packName = value;
                        soundPacks.add(sp);

                        atLeast1sound = true;
                    }
                }
            }
        }

        if (atLeast1sound)
        {
            if (_ud.soundDefinition == null)
            {
                _ud.soundDefinition = new Ui.UiUnit.SoundDefinition();
            }
            _ud.soundDefinition .soundPacks = soundPacks.toArray(new Ui.UiUnit.SoundPacks[0]);
        }
        else
        {
            _ud.soundDefinition = null;
        }

        // Same as for sounds: one entry per filled arrow field, in enum order, or a null
        // definition when there are none.
        ArrayList<Ui.UiUnit.ArrowSprite> arrowSprites = new ArrayList<>();

        boolean atLeast1Arrow = false;
        for (Ui.UiUnit.EUnitSpriteFeatureTypes  spriteFeature : Ui.UiUnit.EUnitSpriteFeatureTypes.values())
        {
            String fieldId = "autocomplete_" + spriteFeature.toString() + "_arrowSprites";

            int id = view.getResources().getIdentifier(fieldId, "id", view.getContext().getPackageName());
            if (id != 0)
            {
                EditText field = view.findViewById(id);
                if (field != null)
                {
                    String value = field.getText().toString().trim();
                    if (!ZTSPacket.isStrEmpty(value))
                    {
                        Ui.UiUnit.ArrowSprite as = new Ui.UiUnit.ArrowSprite();
                        as.arrowType = spriteFeature;
                        as.spriteName = value;
                        arrowSprites.add(as);

                        atLeast1Arrow = true;
                    }
                }
            }
        }

        if (atLeast1Arrow)
        {
            if (_ud.arrowSpriteDefinition == null)
            {
                _ud.arrowSpriteDefinition = new Ui.UiUnit.ArrowSpriteDefinition();
            }
            _ud.arrowSpriteDefinition.arrowSprites = arrowSprites.toArray(new Ui.UiUnit.ArrowSprite[0]);
        }
        else
        {
            _ud.arrowSpriteDefinition = null;
        }

        // Weapon effects are rebuilt from the three fields. A weapon effect or at least one cast
        // option is needed, so a cast default without options is dropped.
        String castDefault =((EditText) view.findViewById(R.id.autocomplete_trnWeaponEffects_CastDefault)).getText().toString();
        String weaponEffect =((EditText) view.findViewById(R.id.autocomplete_trnWeaponEffects_Weapon)).getText().toString();
        String castOptions = ((EditText) view.findViewById(R.id.autocomplete_trnWeaponEffects_Cast)).getText().toString();
        ArrayList<String> castOptionsList = delimitedToKeyList(castOptions);

        boolean isAny = false;
        if (!Tools.isStrEmpty(weaponEffect))
        {
            isAny = true;
        }
        if (castOptionsList.size() > 0)
        {
            isAny = true;
        }

        if (!isAny)
        {
            _ud.unitStatSheet.unit.trnWeaponEffects = null;
        }
        else
        {
            ArrayList<Unit.TrnWeaponEffect> trnWeaponEffects = new ArrayList<>();

            if (!Tools.isStrEmpty(weaponEffect))
            {
                Unit.TrnWeaponEffect uwe = new Unit.TrnWeaponEffect();
                uwe.weaponSlot = "WEAPON_EFFECT_SLOT_WP_1";
                uwe.effOptions = null;
                // trnToKey turns the translated text shown by the load back into its key.
                uwe.effDefault = trnToKey(weaponEffect);

                trnWeaponEffects.add(uwe);
            }
            if (castOptionsList.size() > 0)
            {
                Unit.TrnWeaponEffect uwe = new Unit.TrnWeaponEffect();
                uwe.weaponSlot = "WEAPON_EFFECT_SLOT_SPELLCAST";
                uwe.effDefault = trnToKey(castDefault);
                uwe.effOptions = castOptionsList.toArray(new String[0]);

                trnWeaponEffects.add(uwe);
            }

            _ud.unitStatSheet.unit.trnWeaponEffects = trnWeaponEffects.toArray(new Unit.TrnWeaponEffect[0]);
        }

        // The terrain reference becomes an entry with an empty type and modifier 0 carrying
        // copyFromUnitTerrain, placed before the rows. The load side tells it apart from rows by
        // that copy field.
        ArrayList<Unit.WalkTerrain> terrainEffects = new ArrayList<>();

        LinearLayout container = view.findViewById(R.id.expandable_trnWalkTerrain);

        String refLink = ((EditText) view.findViewById(R.id.unit_refW_trnWalkTerrain)).getText().toString();
        if (!ZTSPacket.isStrEmpty(refLink))
        {
            Unit.WalkTerrain wt = new Unit.WalkTerrain("",0f);
            wt.copyFromUnitTerrain = trnToKey(refLink);
            terrainEffects.add(wt);
        }

        for (int i = 0; i < container.getChildCount(); i++)
        {
            View itemView = container.getChildAt(i);

            EditText number = itemView.findViewById(R.id.number_subitem);
            String numberText = number.getText().toString();

            AutoCompleteTextView autoComp = itemView.findViewById(R.id.autocomplete_subitem);
            String typeText = autoComp.getText().toString();

            // "1.5" gives 1.5f. A row whose number doesn't parse is dropped, even when it has a
            // type, while a row with an empty type and a valid number is kept.
            float modifier;
            try
            {
                modifier = Float.parseFloat(numberText);
            }
            catch (NumberFormatException e)
            {
                // A row without a valid number is dropped.
                continue;
            }
            terrainEffects.add(new Unit.WalkTerrain(typeText, modifier));
        }

        if (terrainEffects.size() > 0)
        {
            _ud.unitStatSheet.unit.trnWalkTerrain = terrainEffects.toArray(new Unit.WalkTerrain[0]);
        }
        else
        {
            _ud.unitStatSheet.unit.trnWalkTerrain = null;
        }

        // Each row is stored as "turns:key" with the turn text as typed, for example "3:X". Rows
        // missing either part are skipped.
        ArrayList<String> affectTurnsLeft = new ArrayList<>();

        LinearLayout containerEffectAffectTurnsLeft = view.findViewById(R.id.expandable_trnEffectAffectTurnsLeft);

        for (int i = 0; i < containerEffectAffectTurnsLeft.getChildCount(); i++)
        {
            View itemView = containerEffectAffectTurnsLeft.getChildAt(i);

            EditText number = itemView.findViewById(R.id.number_subitem);
            String numberText = number.getText().toString();

            AutoCompleteTextView autoComp = itemView.findViewById(R.id.autocomplete_subitem);
            String typeText = trnToKey(autoComp.getText().toString());

            if (!Tools.isStrEmpty(typeText) && !Tools.isStrEmpty(numberText))
            {
                affectTurnsLeft.add(numberText + ":" + typeText);
            }
        }

        if (affectTurnsLeft.size() > 0)
        {
            _ud.unitStatSheet.unit.trnEffectAffectTurnsLeft = affectTurnsLeft.toArray(new String[0]);
        }
        else
        {
            _ud.unitStatSheet.unit.trnEffectAffectTurnsLeft = null;
        }

        ArrayList<Unit.Bonus> extras = new ArrayList<>();

        LinearLayout containerBonus = view.findViewById(R.id.expandable_trnBonusList);

        // The bonus reference is trimmed and stored first as a bonus with only copyFromUnitBonus
        // set.
        String refExtraLink = ((EditText) view.findViewById(R.id.unit_refB_trnBonusList)).getText().toString().trim();
        if (!ZTSPacket.isStrEmpty(refExtraLink))
        {
            Unit.Bonus x = new Unit.Bonus();
            x.copyFromUnitBonus = trnToKey(refExtraLink);
            x.unitList = null;
            extras.add(x);
        }

        for (int i = 0; i < containerBonus.getChildCount(); i++)
        {
            View itemView = containerBonus.getChildAt(i);

            EditText modifierText = itemView.findViewById(R.id.number_subitem);
            String modifier = modifierText.getText().toString();

            EditText modifierValueText = itemView.findViewById(R.id.number_subitem2);
            String modifierValue = modifierValueText.getText().toString();

            MultiAutoCompleteTextView autoComp = itemView.findViewById(R.id.autocomplete_subitem);
            String uList = autoComp.getText().toString();

            // Rows with empty category text are skipped. An unparsable modifier or modifier value
            // becomes 0.
            if (!ZTSPacket.isStrEmpty(uList))
            {
                Unit.Bonus x = new Unit.Bonus();
                x.copyFromUnitBonus = null;

                try
                {
                    x.modifier = Float.parseFloat(modifier);
                }
                catch (Exception e)
                {
                    x.modifier = 0f;
                }

                try
                {
                    x.modifierValue = Float.parseFloat(modifierValue);
                }
                catch (Exception e)
                {
                    x.modifierValue = 0f;
                }

                x.unitList = new Unit.UnitList();
                // Categories are stored as keys, and the unit type and exclude lists are
                // explicitly null, because bonus rows only edit categories.
                x.unitList.categories = delimitedToKeyList(uList).toArray(new String[0]);
                x.unitList.unitTypes = null;
                x.unitList.excludeUnitTypes = null;

                extras.add(x);
            }
        }

        if (extras.size() > 0)
        {
            _ud.unitStatSheet.unit.trnBonusList = extras.toArray(new Unit.Bonus[0]);
        }
        else
        {
            _ud.unitStatSheet.unit.trnBonusList = null;
        }

        // Visuals go last; they come from the rows' views and image tags, not from the reflective
        // pass.
        formReadUnitFromFormVisuals(view,_ud);
    }

    /**
     * Builds one visual per row. The image name, URI and pixel size come from the row's name field
     * and image tags, and the entered overlap rows choose the image shape. The remaining fields
     * are parsed with defaults, and the result replaces the visuals of _ud.
     */
    private void formReadUnitFromFormVisuals(View view,  Ui.UiUnit.UnitDefinition ud)
    {
        ArrayList<Ui.UiUnit.UiDefinition.UiVisual> visuals = new ArrayList<>();

        LinearLayout container = view.findViewById(R.id.expandable_visuals);

        for (int i = 0; i < container.getChildCount(); i++)
        {
            View itemView = container.getChildAt(i);

            Ui.UiUnit.UiDefinition.UiVisual curVisual = new Ui.UiUnit.UiDefinition.UiVisual();

            EditText imgNum = itemView.findViewById(R.id.number_UiVisual_imgName);
            curVisual.imgName = imgNum.getText().toString();
            ImageView imgV = itemView.findViewById(R.id.image_UiVisual_imgName);

            // A non-numeric overlap is treated as 0.
            String overlapStr = ((EditText) itemView.findViewById(R.id.edit_UiVisual_overlapAbove)).getText().toString();
            int unitImgOverlap = 0;
            if (Tools.isNumeric(overlapStr))
            {
                unitImgOverlap = Integer.parseInt(overlapStr);
            }

            // The URI tag is set only for device images; asset images leave imgURI null.
            Object imgUriN = imgV.getTag(R.id.tag_image_uri);
            if (imgUriN != null)
            {
                curVisual.imgURI = (String) imgUriN;
            }
            else
            {
                curVisual.imgURI = null;
            }

            Object wObj = imgV.getTag(R.id.tag_image_width);
            Object hObj = imgV.getTag(R.id.tag_image_height);
            int imgWidth = 0;
            int imgHeight = 0;

            // A row that never showed an image has no size tags, so both sizes are 0 and no shape
            // is set.
            if (hObj == null || wObj == null)
            {
                // no image size known
                imgWidth = 0;
                imgHeight = 0;
            }
            else
            {
                imgWidth = Integer.parseInt((String) wObj);
                imgHeight = Integer.parseInt((String) hObj);
            }

            // For a tile of T pixels: T x T becomes NORMAL_1x1, and T x 2T with overlap 1 becomes
            // OVERLAP_1x2. Every other size is cut into explicit image parts.
            if (imgWidth > 0 && imgHeight > 0)
            {
                if (imgWidth == Defines.MAP_TILE_PIXELS && imgHeight == Defines.MAP_TILE_PIXELS)
                {
                    curVisual.imageDefShort = Ui.UiUnit.UiDefinition.UiVisual.EImageDefShort.NORMAL_1x1;
                }
                else if (imgWidth == Defines.MAP_TILE_PIXELS && imgHeight == 2 * Defines.MAP_TILE_PIXELS && unitImgOverlap == 1)
                {
                    curVisual.imageDefShort = Ui.UiUnit.UiDefinition.UiVisual.EImageDefShort.OVERLAP_1x2;
                }
                else
                {
                    ArrayList<Ui.UiUnit.UiDefinition.UiImageDefPart> imageDefParts = new ArrayList<>();

                    int tile = Defines.MAP_TILE_PIXELS;
                    // unitHeight is the number of whole tile rows; an image 3T high gives 3.
                    int unitHeight = (imgHeight) / tile;

                    boolean isBad = false;

                    // The height must be a whole number of rows, and the overlap must be at least
                    // 0 and leave at least one row for the unit. For example, height 3T with
                    // overlap 3 fails and falls back to NORMAL_1x1.
                    if (unitHeight < 1 || imgHeight % tile != 0
                        || unitImgOverlap < 0 || unitImgOverlap >= unitHeight)
                    {
                        isBad = true;
                    }

                    if (isBad)
                    {
                        curVisual.imageDefShort = Ui.UiUnit.UiDefinition.UiVisual.EImageDefShort.NORMAL_1x1;
                    }
                    else
                    {
                        // With 3 rows and overlap 1, the overlap part crops (0, 0, W, T), sits on
                        // the OVERLAPS layer with shiftRow -2, and is not clickable.
                        if (unitImgOverlap > 0)
                        {
                            //add overlap segment
                            Ui.UiUnit.UiDefinition.UiImageDefPart overlap =new Ui.UiUnit.UiDefinition.UiImageDefPart();
                            overlap.layer = PreparedSprites.ETargetedLayers.OVERLAPS;
                            overlap.shiftCol = 0;
                            overlap.shiftRow = -unitHeight + 1;
                            overlap.clickable = false;
                            overlap.cropToRect = new Rect(0, 0, imgWidth, tile * unitImgOverlap);
                            imageDefParts.add(overlap);
                        }
                        // The check above guarantees at least one unit row here. With 3 rows and
                        // overlap 1, the unit part crops (0, T, W, 3T) with shiftRow -1. With 2
                        // rows and overlap 0, it crops (0, 0, W, 2T) with shiftRow -1.
                        if (unitHeight - unitImgOverlap > 0)
                        {
                            //add unit segment
                            Ui.UiUnit.UiDefinition.UiImageDefPart unit =new Ui.UiUnit.UiDefinition.UiImageDefPart();
                            unit.layer = PreparedSprites.ETargetedLayers.UNITS;
                            unit.shiftCol = 0;
                            unit.shiftRow = -(unitHeight - unitImgOverlap) + 1;
                            unit.clickable = true;
                            unit.cropToRect = new Rect(0, tile * unitImgOverlap, imgWidth, unitHeight * tile);
                            imageDefParts.add(unit);
                        }
                        curVisual.imageDefParts = imageDefParts.toArray(new Ui.UiUnit.UiDefinition.UiImageDefPart[0]);
                    }
                }
            }

            String ord = ((EditText) itemView.findViewById(R.id.edit_UiVisual_animBlocksTillFrameNr)).getText().toString();
            // Blank or non-numeric text becomes 0.
            curVisual.animBlocksTillFrameNr = parseIntSafe(ord);

            ord = ((EditText) itemView.findViewById(R.id.edit_UiVisual_animLoopCount)).getText().toString();
            curVisual.animLoopCount = parseIntSafe(ord);
            // A loop count of 0 is stored as null so it is left out of the JSON.
            if (curVisual.animLoopCount == 0)
            {
                curVisual.animLoopCount = null;
            }

            ord = ((EditText) itemView.findViewById(R.id.edit_UiVisual_autoSpriteShift)).getText().toString();
            curVisual.autoSpriteShift = parseIntSafe(ord);

            ord = ((EditText) itemView.findViewById(R.id.edit_UiVisual_imgColumns)).getText().toString();
            curVisual.imgColumns = parseIntSafe(ord);
            // The column count is forced to at least 1, so a blank or zero field gives 1.
            if (curVisual.imgColumns <= 0)
            {
                curVisual.imgColumns = 1;
            }

            try
            {
                // typeExtra is a float; blank or bad text gives 0.
                curVisual.typeExtra = Float.parseFloat(((EditText) itemView.findViewById(R.id.edit_UiVisual_typeExtra)).getText().toString().trim());
            }
            catch (Exception e)
            {
                curVisual.typeExtra = 0;
            }

            ord = ((EditText) itemView.findViewById(R.id.edit_UiVisual_shiftIndicatorsDown)).getText().toString();
            curVisual.shiftIndicatorsDown = parseIntSafe(ord);

            try
            {
                String text = ((EditText) itemView.findViewById(R.id.autocomplete_UiVisual_type)).getText().toString().trim();
                // valueOf needs the exact enum name, case included. Anything else, including empty
                // text, gives a null type.
                curVisual.type = Ui.UiUnit.UiDefinition.EUiVisualType.valueOf(text);
            }
            catch (Exception e)
            {
                curVisual.type = null;
            }

            ord = ((EditText) itemView.findViewById(R.id.edit_UiVisual_types_typeExtraString)).getText().toString();
            // The extra types take the parsed type, so a null type gives entries with a null type.
            curVisual.types = transformVisualTypesFromForm(ord, curVisual.type);

            ord = ((EditText) itemView.findViewById(R.id.edit_UiVisual_animFramePreDelayRandom)).getText().toString();
            curVisual.animFramePreDelayRandom = transformVisualPreDelaysFromForm(ord);

            ord = ((EditText) itemView.findViewById(R.id.edit_UiVisual_animFrameDurations)).getText().toString();
            // Durations are written straight into the visual; bad input leaves the new visual's
            // own defaults.
            transformVisualFormDurationsFromForm(ord,curVisual);

            visuals.add(curVisual);
        }

        if (visuals.size() > 0)
        {
            // An empty container sets visuals to null rather than an empty array.
            _ud.uiDefinition.visuals = visuals.toArray(new Ui.UiUnit.UiDefinition.UiVisual[0]);
        }
        else
        {
            _ud.uiDefinition.visuals = null;
        }
    }

    /**
     * Trims and parses an int, and returns 0 for blank, null or non-integer text. For example, "
     * 12 " gives 12 and "12.5" gives 0.
     */
    private int parseIntSafe(String ord)
    {
        try
        {
            return Integer.parseInt(ord.trim());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Binds each single-unit reference field to its chooser button. A pick replaces the field's
     * text with the translated type id, which the reflective pass or the terrain and bonus reads
     * turn back into a key.
     */
    private void initPickUnitTypeButtonAndTexts(View mainView)
    {
        Button onLand = mainView.findViewById(R.id.button_ref_trnBestAgainstMeGround);
        EditText unitLand =  mainView.findViewById(R.id.unit_ref_trnBestAgainstMeGround);
        pickUnitTypeButtonAndText(onLand, unitLand);

        Button onLandBestAgainstMeWater = mainView.findViewById(R.id.button_ref_trnBestAgainstMeWater);
        EditText unitLandtoSwimUnit =  mainView.findViewById(R.id.unit_ref_trnBestAgainstMeWater);
        pickUnitTypeButtonAndText(onLandBestAgainstMeWater, unitLandtoSwimUnit);

        Button trnBuilders = mainView.findViewById(R.id.button_ref_trnBuilders);
        EditText trnBuildersUnit =  mainView.findViewById(R.id.unit_ref_trnBuilders);
        pickUnitTypeButtonAndText(trnBuilders, trnBuildersUnit);

        Button trnBonuses = mainView.findViewById(R.id.button_ref_trnBonusList);
        EditText trnBonusesUnit =  mainView.findViewById(R.id.unit_refB_trnBonusList);
        pickUnitTypeButtonAndText(trnBonuses, trnBonusesUnit);

        Button canCarry = mainView.findViewById(R.id.button_ref_trnCanCarryThese);
        EditText canCarryUnit =  mainView.findViewById(R.id.unit_ref_trnCanCarryThese);
        pickUnitTypeButtonAndText(canCarry, canCarryUnit);

        Button canNotCarry = mainView.findViewById(R.id.button_ref_trnCanNotCarryThese);
        EditText canNotCarryUnit =  mainView.findViewById(R.id.unit_ref_trnCanNotCarryThese);
        pickUnitTypeButtonAndText(canNotCarry, canNotCarryUnit);

        Button validTargets = mainView.findViewById(R.id.button_ref_trnValidTargets);
        EditText validTargetsUnit =  mainView.findViewById(R.id.unit_ref_trnValidTargets);
        pickUnitTypeButtonAndText(validTargets, validTargetsUnit);

        Button trnWalkTerrain = mainView.findViewById(R.id.button_ref_trnWalkTerrain);
        EditText trnWalkTerrainUnit =  mainView.findViewById(R.id.unit_refW_trnWalkTerrain);
        pickUnitTypeButtonAndText(trnWalkTerrain, trnWalkTerrainUnit);
    }

    /**
     * Binds each unit list and exclude list field to its chooser button. A pick appends to the
     * field, building the comma list that delimitedToKeyList splits.
     */
    private void initPickUnitTypeForUnitListButtonAndTexts(View mainView)
    {
        Button onLand = mainView.findViewById(R.id.button_unit_trnBestAgainstMeGround);
        EditText unitLand =  mainView.findViewById(R.id.edit_unit_trnBestAgainstMeGround);

        pickUnitTypeForUnitListButtonAndText(onLand, unitLand);

        Button excOnLand = mainView.findViewById(R.id.button_exclude_trnBestAgainstMeGround);
        EditText excUnitLand =  mainView.findViewById(R.id.edit_exclude_trnBestAgainstMeGround);

        pickUnitTypeForUnitListButtonAndText(excOnLand, excUnitLand);

        Button onLandBestAgainstMeWater = mainView.findViewById(R.id.button_unit_trnBestAgainstMeWater);
        EditText unitLandtoSwimUnit =  mainView.findViewById(R.id.edit_unit_trnBestAgainstMeWater);

        pickUnitTypeForUnitListButtonAndText(onLandBestAgainstMeWater, unitLandtoSwimUnit);

        Button excUnitLandWater = mainView.findViewById(R.id.button_exclude_trnBestAgainstMeWater);
        EditText excOnLandWater =  mainView.findViewById(R.id.edit_exclude_trnBestAgainstMeWater);

        pickUnitTypeForUnitListButtonAndText(excUnitLandWater, excOnLandWater);

        Button trnBuilders = mainView.findViewById(R.id.button_unit_trnBuilders);
        EditText trnBuildersUnit =  mainView.findViewById(R.id.edit_unit_trnBuilders);

        pickUnitTypeForUnitListButtonAndText(trnBuilders, trnBuildersUnit);

        Button excTrnBuilders = mainView.findViewById(R.id.button_exclude_trnBuilders);
        EditText excTrnBuildersUnit =  mainView.findViewById(R.id.edit_exclude_trnBuilders);

        pickUnitTypeForUnitListButtonAndText(excTrnBuilders, excTrnBuildersUnit);

        Button canCarryThese = mainView.findViewById(R.id.button_unit_trnCanCarryThese);
        EditText canCarryTheseUnit =  mainView.findViewById(R.id.edit_unit_trnCanCarryThese);

        pickUnitTypeForUnitListButtonAndText(canCarryThese, canCarryTheseUnit);

        Button exclCanCarryThese = mainView.findViewById(R.id.button_exclude_trnCanCarryThese);
        EditText exclCanCarryThesehUnit =  mainView.findViewById(R.id.edit_exclude_trnCanCarryThese);

        pickUnitTypeForUnitListButtonAndText(exclCanCarryThese,exclCanCarryThesehUnit);

        Button canNotCarry = mainView.findViewById(R.id.button_unit_trnCanNotCarryThese);
        EditText canNotCarryUnit =  mainView.findViewById(R.id.edit_unit_trnCanNotCarryThese);

        pickUnitTypeForUnitListButtonAndText(canNotCarry, canNotCarryUnit);

        Button exclcanNotCarry = mainView.findViewById(R.id.button_exclude_trnCanNotCarryThese);
        EditText exclcanNotCarrUnit =  mainView.findViewById(R.id.edit_exclude_trnCanNotCarryThese);

        pickUnitTypeForUnitListButtonAndText(exclcanNotCarry, exclcanNotCarrUnit);

        Button validTargets = mainView.findViewById(R.id.button_unit_trnValidTargets);
        EditText validTargetsUnit =  mainView.findViewById(R.id.edit_unit_trnValidTargets);

        pickUnitTypeForUnitListButtonAndText(validTargets, validTargetsUnit);

        Button excvalidTargets = mainView.findViewById(R.id.button_exclude_trnValidTargets);
        EditText excvalidTargetsUnit =  mainView.findViewById(R.id.edit_exclude_trnValidTargets);

        pickUnitTypeForUnitListButtonAndText(excvalidTargets, excvalidTargetsUnit);
    }

    /**
     * Single-pick chooser: replaces the text with the translated type id of the chosen sample. A
     * cancel or an unknown id leaves the text as it was.
     */
    private void pickUnitTypeButtonAndText(Button butt, EditText unitNameToDisplayOn)
    {
        butt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final UiDialogs dlgs  = new UiDialogs(null);

                dlgs.showDialogBuildForMapEditorUnitTypeSelect(getActivity(), new BuildableListFragment.OnBuildableClickListener()
                {
                    @Override
                    public boolean onBuildableClick(BuildableListFragment.BuildableListDataContainer data, boolean cancelled, boolean isLongClick)
                    {
                        if (!cancelled)
                        {
                            Unit uOnLand = UnitSamples.getSample(data.clazz);
                            if (uOnLand != null)
                            {
                                unitNameToDisplayOn.setText(trn(uOnLand.unitTypeName,""));
                            }
                        }
                        return true;
                    }
                });
            }
        });
    }

    /**
     * Multi-pick chooser: appends the translated type id after ", ". For example, "Archer" plus a
     * pick of Knight gives "Archer, Knight". An empty field takes the name alone.
     */
    private void pickUnitTypeForUnitListButtonAndText(Button butt, EditText unitNamesToDisplayOn)
    {
        butt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final UiDialogs dlgs  = new UiDialogs(null);

                dlgs.showDialogBuildForMapEditorUnitTypeSelect(getActivity(), new BuildableListFragment.OnBuildableClickListener()
                {
                    @Override
                    public boolean onBuildableClick(BuildableListFragment.BuildableListDataContainer data, boolean cancelled, boolean isLongClick)
                    {
                        if (!cancelled)
                        {
                            Unit uOnLand = UnitSamples.getSample(data.clazz);
                            if (uOnLand != null)
                            {
                                String trnedUName = trn(uOnLand.unitTypeName,"");

                                String curUnitsText = unitNamesToDisplayOn.getText().toString();
                                if (!ZTSPacket.isStrEmpty(curUnitsText))
                                {
                                    curUnitsText = curUnitsText + ", " + trnedUName;
                                }
                                else
                                {
                                    curUnitsText = trnedUName;
                                }
                                unitNamesToDisplayOn.setText(curUnitsText);
                            }
                        }
                        return true;
                    }
                });
            }
        });
    }

    /**
     * Looks up prefix + key and keeps the result only when Lang.getKeyIfOnly recognizes it, so
     * trnToKey can turn it back. Otherwise it returns the bare key. For example, trn("X", "SPEC_")
     * returns the translation of "SPEC_X" when one is known, or else "X".
     */
    private String trn(String key, String prefix)
    {
        String word = Lang.getString(prefix + key, key);

        if (Tools.cmpString(word,key) || !Tools.isStrEmpty(Lang.getKeyIfOnly(word)))
        {
            return word;
        }
        else
        {
            return key;
        }
    }

    /**
     * Maps a race id to its display name; an unknown id is returned unchanged. trnToKeyRace does
     * the reverse.
     */
    private String trnRace(String key)
    {
        for (Races.RaceHolder rh : Races.getAllRaces())
        {
            if (Tools.cmpString(key,rh.raceIDString))
            {
                key = rh.name;
                break;
            }
        }

        return key;
    }

    //GET-List-Adapters

    private void loadListRaces(View view)
    {
        // Races are offered by display name. The read side maps them back to ids through
        // trnToKeyRace.
        MultiAutoCompleteTextView autoComplete = view.findViewById(R.id.autocomplete_trnRaces);
        Button dropdown = view.findViewById(R.id.button_trnRaces);

        // In a single-race game the races field is disabled and gets no list.
        if (!Races.isMultiRaceGame())
        {
            autoComplete.setEnabled(false);
        }
        else
        {
            ArrayList<String> values = new ArrayList<>();
            for ( Races.RaceHolder rh : Races.getAllRaces())
            {
                values.add(rh.name);
            }
            setupAnyAutoCompleteComponent(autoComplete, dropdown, values);
        }
    }

    /**
     * Single terrains, offered by the emulated-terrains field.
     */
    ArrayList<String> itemsTerrain = new ArrayList<>();
    /**
     * Terrain groups, offered by the walk-terrain rows. Both terrain lists are appended to, never
     * cleared.
     */
    ArrayList<String> itemsTerrainGroups = new ArrayList<>();

    private void loadListTerrains(View view)
    {
        // Each terrain goes into exactly one of the two lists, depending on isGroup.
        for (int i = 0; i < Const.terrainTypes.size(); i++)
        {
            Const.TerrainType tt = Const.terrainTypes.valueAt(i);

            if (tt.isGroup())
            {
                itemsTerrainGroups.add(tt.idString);
            }
            else
            {
                itemsTerrain.add(tt.idString);
            }
        }

        {
            AutoCompleteTextView autoComplete = view.findViewById(R.id.autocomplete_trnEmulatesTerrains);
            Button dropdown = view.findViewById(R.id.button_trnEmulatesTerrains);

            setupAnyAutoCompleteComponent(autoComplete, dropdown, itemsTerrain);
        }
    }

    /**
     * Offers the loaded sound pack names to every sound field. When no packs are loaded, the
     * fields get an empty list.
     */
    private void loadListSounds(View view)
    {
        ArrayList<String> sounds = new ArrayList<>();

        if (LoadSounds.soundPacks != null)
        {
            for (int i = 0; i < LoadSounds.soundPacks.size(); i++)
            {
                sounds.add(LoadSounds.soundPacks.valueAt(i).soundPackName);
            }
        }

        for ( String snd : soundTypes)
        {
            String autoId = "autocomplete_" + snd + "_soundPacks";
            String dropId = "button_" + snd + "_soundPacks";

            // A sound type is wired only when both its field and its dropdown button exist in the
            // layout.
            int i = view.getResources().getIdentifier(autoId, "id", view.getContext().getPackageName());
            int d = view.getResources().getIdentifier(dropId, "id", view.getContext().getPackageName());

            if (i != 0 && d != 0)
            {
                AutoCompleteTextView autoComplete = view.findViewById(i);
                Button dropdown = view.findViewById(d);

                if (autoComplete != null && dropdown != null)
                {
                    setupAnyAutoCompleteComponent(autoComplete, dropdown, sounds);
                }
            }
        }
    }

    /**
     * Category names in display form, shared by the category fields and every bonus row built
     * after the list was loaded.
     */
    ArrayList<String> itemsCategories = new ArrayList<>();

    private void loadListCategories(View view)
    {
        // Refilled from scratch, then replaced by a translated and reordered copy; widgets wired
        // after this point get the new list.
        itemsCategories.clear();

        for (CategoryHandler.Category cat : CategoryHandler.getAllCategories())
        {
            itemsCategories.add(cat.categoryName);
        }

        // Translated names come first and untranslated keys last, each group in its source order.
        itemsCategories = addItemsTrnedAndNonTranslatedsToTheEnd(itemsCategories,"");

        {
            AutoCompleteTextView autoComplete = view.findViewById(R.id.autocomplete_trnCategories);
            Button dropdown = view.findViewById(R.id.button_trnCategories);

            setupAnyAutoCompleteComponent(autoComplete, dropdown, itemsCategories);
        }

        {
            AutoCompleteTextView autoComplete = view.findViewById(R.id.autocomplete_cat_trnBuilders);
            Button dropdown = view.findViewById(R.id.button_cat_trnBuilders);

            setupAnyAutoCompleteComponent(autoComplete, dropdown, itemsCategories);
        }
        {
            AutoCompleteTextView autoComplete = view.findViewById(R.id.autocomplete_cat_trnBestAgainstMeGround);
            Button dropdown = view.findViewById(R.id.button_cat_trnBestAgainstMeGround);

            setupAnyAutoCompleteComponent(autoComplete, dropdown, itemsCategories);
        }
        {
            AutoCompleteTextView autoComplete = view.findViewById(R.id.autocomplete_cat_trnBestAgainstMeWater);
            Button dropdown = view.findViewById(R.id.button_cat_trnBestAgainstMeWater);

            setupAnyAutoCompleteComponent(autoComplete, dropdown, itemsCategories);
        }
        {
            AutoCompleteTextView autoComplete = view.findViewById(R.id.autocomplete_cat_trnCanCarryThese);
            Button dropdown = view.findViewById(R.id.button_cat_trnCanCarryThese);

            setupAnyAutoCompleteComponent(autoComplete, dropdown, itemsCategories);
        }
        {
            AutoCompleteTextView autoComplete = view.findViewById(R.id.autocomplete_cat_trnCanNotCarryThese);
            Button dropdown = view.findViewById(R.id.button_cat_trnCanNotCarryThese);

            setupAnyAutoCompleteComponent(autoComplete, dropdown, itemsCategories);
        }
        {
            AutoCompleteTextView autoComplete = view.findViewById(R.id.autocomplete_cat_trnValidTargets);
            Button dropdown = view.findViewById(R.id.button_cat_trnValidTargets);

            setupAnyAutoCompleteComponent(autoComplete, dropdown, itemsCategories);
        }
    }

    /**
     * Every loaded sprite id is offered to all six arrow sprite fields.
     */
    private void loadListSpriteArrowSprites(View view)
    {
        ArrayList<String> spriteIds = new ArrayList<>();

        for (LoadGraphics.SpriteLoad sl : LoadGraphics.graphicsContent.sprites)
        {
            spriteIds.add(sl.idString);
        }

        {
            AutoCompleteTextView autoComplete = view.findViewById(R.id.autocomplete_ATTACK_ARROW_arrowSprites);
            Button dropdown = view.findViewById(R.id.button_ATTACK_ARROW_arrowSprites);

            setupAnyAutoCompleteComponent(autoComplete, dropdown, spriteIds);
        }
        {
            AutoCompleteTextView autoComplete = view.findViewById(R.id.autocomplete_ATTACK_FIREBURN_arrowSprites);
            Button dropdown = view.findViewById(R.id.button_ATTACK_FIREBURN_arrowSprites);

            setupAnyAutoCompleteComponent(autoComplete, dropdown, spriteIds);
        }
        {
            AutoCompleteTextView autoComplete = view.findViewById(R.id.autocomplete_HEAL_arrowSprites);
            Button dropdown = view.findViewById(R.id.button_HEAL_arrowSprites);

            setupAnyAutoCompleteComponent(autoComplete, dropdown, spriteIds);
        }
        {
            AutoCompleteTextView autoComplete = view.findViewById(R.id.autocomplete_MEND_arrowSprites);
            Button dropdown = view.findViewById(R.id.button_MEND_arrowSprites);

            setupAnyAutoCompleteComponent(autoComplete, dropdown, spriteIds);
        }
        {
            AutoCompleteTextView autoComplete = view.findViewById(R.id.autocomplete_CONVERT_arrowSprites);
            Button dropdown = view.findViewById(R.id.button_CONVERT_arrowSprites);

            setupAnyAutoCompleteComponent(autoComplete, dropdown, spriteIds);
        }
        {
            AutoCompleteTextView autoComplete = view.findViewById(R.id.autocomplete_EXPLOSION_arrowSprites);
            Button dropdown = view.findViewById(R.id.button_EXPLOSION_arrowSprites);

            setupAnyAutoCompleteComponent(autoComplete, dropdown, spriteIds);
        }
    }

    /**
     * Only sprites with more than one image column are offered to the four decor fields.
     */
    private void loadListSpriteDecorAll(View view)
    {
        ArrayList<String> spriteIds = new ArrayList<>();

        for (LoadGraphics.SpriteLoad sl : LoadGraphics.graphicsContent.sprites)
        {
            if (sl.texture.imgColumns > 1)
            {
                spriteIds.add(sl.idString);
            }
        }

        {
            AutoCompleteTextView autoComplete = view.findViewById(R.id.autocomplete_trnDecorMoveSpriteID);
            Button dropdown = view.findViewById(R.id.button_trnDecorMoveSpriteID);

            setupAnyAutoCompleteComponent(autoComplete, dropdown, spriteIds);
        }
        {
            AutoCompleteTextView autoComplete = view.findViewById(R.id.autocomplete_trnDecorAttackSpriteID);
            Button dropdown = view.findViewById(R.id.button_trnDecorAttackSpriteID);

            setupAnyAutoCompleteComponent(autoComplete, dropdown, spriteIds);
        }
        {
            AutoCompleteTextView autoComplete = view.findViewById(R.id.autocomplete_trnDecorMendSpriteID);
            Button dropdown = view.findViewById(R.id.button_trnDecorMendSpriteID);

            setupAnyAutoCompleteComponent(autoComplete, dropdown, spriteIds);
        }
        {
            AutoCompleteTextView autoComplete = view.findViewById(R.id.autocomplete_trnDecorSpellcastSpriteID);
            Button dropdown = view.findViewById(R.id.button_trnDecorSpellcastSpriteID);

            setupAnyAutoCompleteComponent(autoComplete, dropdown, spriteIds);
        }
    }

    /**
     * Spec actions are translated with the SPEC_ prefix. The reflective pass strips that prefix
     * again on read, so the stored keys are the bare enum names.
     */
    private void loadListUnitSpecs(View view)
    {
        MultiAutoCompleteTextView autoComplete = view.findViewById(R.id.autocomplete_trnSpecUnitActions);
        Button dropdown = view.findViewById(R.id.button_trnSpecUnitActions);

        ArrayList<String> values = new ArrayList<>();
        for (Unit.ESpecUnitAction ua : Unit.ESpecUnitAction.values())
        {
            values.add(ua.toString());
        }

        values = addItemsTrnedAndNonTranslatedsToTheEnd(values,"SPEC_");

        setupAnyAutoCompleteComponent(autoComplete, dropdown, values);
    }

    /**
     * Enum names of the visual types, untranslated, because the read side parses them with
     * valueOf.
     */
    ArrayList<String> itemsVisualTypes = new ArrayList<>();

    private void loadListVisualTypes(View view)
    {
        // Cleared first, so reloading does not duplicate entries.
        itemsVisualTypes.clear();

        for (Ui.UiUnit.UiDefinition.EUiVisualType vt : Ui.UiUnit.UiDefinition.EUiVisualType.values())
        {
            itemsVisualTypes.add(vt.toString());
        }
    }

    /**
     * Shows each draft as "name (TYPE)". The spinner position equals the index in getListUds,
     * which the draft load button depends on.
     */
    private void loadListSavedDrafts(View view)
    {
        ArrayList<String> troopStrings = new ArrayList<>();
        for (Ui.UiUnit.UnitDefinition loadLocalTroop : LocalUnitDrafts.getListUds())
        {
            troopStrings.add(loadLocalTroop.stringsName + " (" + loadLocalTroop.unitTypeName + ")");
        }

        Spinner spinner = view.findViewById(R.id.spinner_unitDrafts);

        // The application context is used here, so the adapter does not hold this fragment's
        // activity.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(ZTSApplication.getContext(),android.R.layout.simple_spinner_item, troopStrings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
    }

    /**
     * Translates each key with the prefix and returns the translated names followed by the keys
     * that stayed untranslated. For example, keys [A, B, C] with only B translated as "Bee" give
     * ["Bee", "A", "C"].
     */
    private ArrayList<String> addItemsTrnedAndNonTranslatedsToTheEnd(ArrayList<String> inputList, String prefixKey)
    {
        ArrayList<String> itemsTrned = new ArrayList<>();
        ArrayList<String> itemsNonTransl = new ArrayList<>();

        for (String key : inputList)
        {
            String trnedKey = trn(key, prefixKey);

            // A result equal to the key means no translation was found.
            if (ZTSPacket.cmpString(trnedKey,key))
            {
                itemsNonTransl.add(trnedKey);
            }
            else
            {
                itemsTrned.add(trnedKey);
            }
        }

        itemsTrned.addAll(itemsNonTransl);

        return itemsTrned;
    }

    /**
     * Effect names offered by the weapon-effect fields and the effect-turn rows.
     */
    ArrayList<String> itemsEffects = new ArrayList<>();

    private void loadEffectsCastables(View view)
    {
        // Cleared and refilled, then replaced by the translated and reordered copy, as with the
        // categories.
        itemsEffects.clear();

        for (FileHandling.FileIdentificationEffect eff : FileHandling.fileIdentificationsEffects.values())
        {
            itemsEffects.add(eff.idString);
        }

        // Widgets wired after this point offer the translated list.
        itemsEffects = addItemsTrnedAndNonTranslatedsToTheEnd(itemsEffects,"");

        {
            AutoCompleteTextView autoComplete = view.findViewById(R.id.autocomplete_trnWeaponEffects_Cast);
            Button dropdown = view.findViewById(R.id.button_trnWeaponEffects_Cast);

            setupAnyAutoCompleteComponent(autoComplete, dropdown, itemsEffects);
        }
        {
            AutoCompleteTextView autoComplete = view.findViewById(R.id.autocomplete_trnWeaponEffects_CastDefault);
            Button dropdown = view.findViewById(R.id.button_trnWeaponEffects_CastDefault);

            setupAnyAutoCompleteComponent(autoComplete, dropdown, itemsEffects);
        }
        {
            AutoCompleteTextView autoComplete = view.findViewById(R.id.autocomplete_trnWeaponEffects_Weapon);
            Button dropdown = view.findViewById(R.id.button_trnWeaponEffects_Weapon);

            setupAnyAutoCompleteComponent(autoComplete, dropdown, itemsEffects);
        }
    }

    /**
     * The transform keys are offered untranslated to all four transform fields.
     */
    private void loadListTransforms(View view)
    {
        ArrayList<String> transformType = new ArrayList<>();
        for (String key : Const.transformTypes.keySet())
        {
            transformType.add(key);
        }

        {
            // Die, revive and both transform targets all share the same key list.
            AutoCompleteTextView autoComplete = view.findViewById(R.id.autocomplete_trnTransformOnDie);
            Button dropdown = view.findViewById(R.id.button_trnTransformOnDie);

            setupAnyAutoCompleteComponent(autoComplete, dropdown, transformType);
        }

        {
            AutoCompleteTextView autoComplete = view.findViewById(R.id.autocomplete_trnTransformOnRevive);
            Button dropdown = view.findViewById(R.id.button_trnTransformOnRevive);

            setupAnyAutoCompleteComponent(autoComplete, dropdown, transformType);
        }

        {
            AutoCompleteTextView autoComplete = view.findViewById(R.id.autocomplete_trnTransformTo1);
            Button dropdown = view.findViewById(R.id.button_trnTransformTo1);

            setupAnyAutoCompleteComponent(autoComplete, dropdown, transformType);
        }

        {
            AutoCompleteTextView autoComplete = view.findViewById(R.id.autocomplete_trnTransformTo2);
            Button dropdown = view.findViewById(R.id.button_trnTransformTo2);

            setupAnyAutoCompleteComponent(autoComplete, dropdown, transformType);
        }
    }

    // setup autocomplete widgets


    private void setDropdownWidthToLongestItem(AutoCompleteTextView autoComplete, List<String> items)
    {
        // Inflates one stock dropdown row per item to measure its text. The dropdown gets the
        // widest width plus 16dp, and an empty list gives just the padding.
        Context context =  ZTSApplication.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        int maxWidth = 0;

        for (String item : items)
        {
            TextView tv = (TextView) inflater.inflate(android.R.layout.simple_dropdown_item_1line, null);
            // An inflated row with no parent has no layout params, which its marquee measure reads.
            tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tv.setText(item);

            // UNSPECIFIED lets each row take its natural text width.
            tv.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int w = tv.getMeasuredWidth();
            if (w > maxWidth)
            {
                maxWidth = w;
            }
        }

        // Add 16dp padding
        int padding = (int)(context.getResources().getDisplayMetrics().density * 16);
        // Without this width the dropdown matches the field's width, which can be narrower than
        // its items.
        autoComplete.setDropDownWidth(maxWidth + padding);
    }

    /**
     * Sets whether focusing the field brings up the soft keyboard. The autocomplete setup turns
     * this off so a tap opens the list first.
     */
    public static void setShowKeyboardOnFocus(EditText editText, boolean show)
    {
        editText.setShowSoftInputOnFocus(show);
    }

    /**
     * Fits any autocomplete field with a list, its dropdown button, focus behavior and keyboard
     * handling. The adapter starts with a copy of the items, while its filter reads the given list
     * each time, so filtering follows the list object passed in.
     */
    private void setupAnyAutoCompleteComponent(AutoCompleteTextView autoCompleteMe, Button dropdown, ArrayList<String> itemsToOffer)
    {
        // Filtering starts after one typed character.
        autoCompleteMe.setThreshold(1);
        // The keyboard starts off, so focusing the field first shows the list.
        setShowKeyboardOnFocus(autoCompleteMe,false);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
            getContext(),
            android.R.layout.simple_dropdown_item_1line,
            new ArrayList<>(itemsToOffer))
        {

            @Override
            public android.widget.Filter getFilter()
            {
                return new Filter()
                {

                    @Override
                    protected FilterResults performFiltering(CharSequence constraint)
                    {
                        FilterResults results = new FilterResults();
                        List<String> filteredList = new ArrayList<>();

                        String query = "";
                        if (constraint != null)
                        {
                            // Only the text after the last comma is matched, case-insensitive and
                            // anywhere in an item. For example, "Archer, kn" searches for "kn" and
                            // finds "Knight". An empty query offers every item.
                            String[] split = constraint.toString().split(",");
                            query = split[split.length - 1].trim().toLowerCase();
                        }

                        if (query.isEmpty())
                        {
                            filteredList.addAll(itemsToOffer);
                        }
                        else
                        {
                            for (String item : itemsToOffer)
                            {
                                if (item.toLowerCase().contains(query))
                                {
                                    filteredList.add(item);
                                }
                            }
                        }

                        results.values = filteredList;
                        results.count = filteredList.size();
                        return results;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint,
                                                  FilterResults results)
                    {
                        // The adapter's content is replaced with the filtered list and the
                        // dropdown is refreshed.
                        clear();
                        if (results.values != null)
                        {
                            addAll((List<String>) results.values);
                        }
                        notifyDataSetChanged();

                    }
                };
            }
        };

        autoCompleteMe.setAdapter(adapter);

        // A comma tokenizer makes each pick replace only the current token and append ", ".
        if (autoCompleteMe instanceof MultiAutoCompleteTextView)
        {
            ((MultiAutoCompleteTextView) autoCompleteMe).setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        }

        // On focus the list opens at once, and the keyboard is allowed again after 200 ms. Losing
        // focus switches the keyboard off again for the next tap.
        autoCompleteMe.setOnFocusChangeListener((v, hasFocus) ->
        {
            if (hasFocus)
            {
                autoCompleteMe.showDropDown();

                Log.e("UNIT_EDIT", "dropdown on focus");

                autoCompleteMe.postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        setShowKeyboardOnFocus(autoCompleteMe,true);
                    }
                }, 200);
            }
            else
            {
                setShowKeyboardOnFocus(autoCompleteMe,false);
            }
        });

        // The button only opens the list; it doesn't change the text.
        if (dropdown != null)
        {
            dropdown.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    autoCompleteMe.showDropDown();
                }
            });
        }

        autoCompleteMe.addTextChangedListener(new TextWatcher()
        {

            String lastText = "";

            @Override
            public void onTextChanged(CharSequence strBase, int start, int lengthBefore, int lengthAfter)
            {
                String text = strBase.toString();
                Log.e("UNIT_EDIT","on text change:" + text + " bef" + lengthBefore);

                // For fields without a dropdown button, the keyboard is hidden whenever the text
                // grows, for example after a pick from the list.
                if (dropdown == null && lastText.length() < text.length())
                {
                    // Hide keyboard when a letter is added
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(autoCompleteMe.getWindowToken(), 0);
                }

                lastText = text;
                if (lastText == null)
                {
                    lastText = "";
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                Log.e("UNIT_EDIT", "afterTextChanged:" + s);

                // Multi-value fields reopen the list 100 ms after each change, so the next item
                // can be picked right after a comma.
                if (autoCompleteMe instanceof MultiAutoCompleteTextView)
                {
                    autoCompleteMe.postDelayed(() -> autoCompleteMe.showDropDown(),100);
                }
            }
        });

        // Width is computed once from the list as it is now; items added later don't resize the
        // dropdown.
        setDropdownWidthToLongestItem(autoCompleteMe, itemsToOffer);
    }

    /**
     * Binds every leaf view under root to a field of obj by reflection, recursing into nested
     * ViewGroups. When toViews is true, values are written from obj into the views; when it is
     * false, the views are read back into obj. The field name is the view's resource entry name
     * minus its prefix. Views without a resolvable id, with an unknown prefix, or with no matching
     * field are skipped.
     */
    public void readWriteForm(boolean toViews, Object obj, View root)
    {
        // Only a ViewGroup has children to walk; any other root is logged and ignored.
        if (!(root instanceof ViewGroup))
        {
            Log.e("UNIT_EDIT", "Root view is not a ViewGroup.");
            return;
        }

        ViewGroup viewGroup = (ViewGroup) root;

        for (int i = 0; i < viewGroup.getChildCount(); i++)
        {
            View child = viewGroup.getChildAt(i);

            // Nested groups are walked with the same direction and target object, so one call
            // covers every tab of the form.
            if (child instanceof ViewGroup)
            {
                // Recursively import nested ViewGroups
                readWriteForm(toViews,obj,child);
            }
            else
            {
                String fieldName = "";
                try
                {
                    // A view without an id has no entry name; the lookup throws and the view is
                    // skipped.
                    fieldName = child.getResources().getResourceEntryName(child.getId());
                }
                catch (Exception e)
                {
                    // view has no resolvable id
                    continue;
                }

                // Views that formLoadUdToForm and formReadUnitFromForm handle by hand are skipped
                // here by name, so the two passes never write the same field.
                if (fieldName.endsWith("_soundPacks")){continue;}
                if (fieldName.endsWith("_arrowSprites")){continue;}

                if (fieldName.endsWith("_trnBonusList")){continue;}
                if (fieldName.endsWith("_trnBonusList")){continue;}
                if (fieldName.endsWith("_trnWalkTerrain")){continue;}

                if (fieldName.contains("currentUnitNameID")){continue;}
                if (fieldName.contains("UiVisual")){continue;}

                if (ZTSPacket.cmpString(fieldName,"description")){continue;}
                if (ZTSPacket.cmpString(fieldName,"name")){continue;}

                if (fieldName.contains("trnDecorMoveSpriteID")){continue;}
                if (fieldName.contains("trnDecorAttackSpriteID")){continue;}
                if (fieldName.contains("trnDecorMendSpriteID")){continue;}
                if (fieldName.contains("trnDecorSpellcastSpriteID")){continue;}
                if (fieldName.contains("trnWeaponEffects")){continue;}

                String prefix = "";
                boolean isUnitListReference  = false;
                boolean isUnitListCategories  = false;

                boolean isUnitListUnitTypes  = false;
                boolean isUnitListExclusionUnitTypes  = false;

                // The prefix decides the field name and how it is handled. For example,
                // "autocomplete_cat_trnBuilders" is the categories of field trnBuilders,
                // "edit_unit_trnBuilders" its unit types, "edit_exclude_trnBuilders" its excludes,
                // and "unit_ref_trnBuilders" its copyFromUnit. MultiAutoCompleteTextView is tested
                // before AutoCompleteTextView, and both before EditText, because each extends the
                // next.
                if (child instanceof MultiAutoCompleteTextView && fieldName.startsWith("autocomplete_"))
                {
                    if (fieldName.startsWith("autocomplete_cat_"))
                    {
                        prefix = "autocomplete_cat_";
                        isUnitListCategories = true;
                    }
                    else
                    {
                        prefix = "autocomplete_";
                    }
                }
                else if (child instanceof AutoCompleteTextView && fieldName.startsWith("autocomplete_"))
                {
                    prefix = "autocomplete_";
                }
                else if (child instanceof EditText)
                {
                    // Check some known prefixes in order
                    if (fieldName.startsWith("edit_unit_"))
                    {
                        prefix = "edit_unit_";
                        isUnitListUnitTypes = true;
                    }
                    else if (fieldName.startsWith("edit_exclude_"))
                    {
                        prefix = "edit_exclude_";
                        isUnitListExclusionUnitTypes = true;
                    }

                    else if (fieldName.startsWith("edit_"))
                    {
                        prefix = "edit_";
                    }
                    else if (fieldName.startsWith("number_"))
                    {
                        prefix = "number_";
                    }
                    else if (fieldName.startsWith("unit_ref_"))
                    {
                        prefix = "unit_ref_";
                        isUnitListReference = true;
                    }
                }
                else if (child instanceof Switch  && fieldName.startsWith("switch_"))
                {
                    prefix = "switch_";
                }
                else
                {
                    continue;
                }

                // baseName is the field name. An EditText with no known prefix keeps its full
                // entry name as baseName.
                String baseName = fieldName.substring(prefix.length());

                Field field = null;

                try
                {
                    // getDeclaredField sees only fields declared on that exact class, so Buildable
                    // is tried on its own when Unit has no such field.
                    field = Unit.class.getDeclaredField(baseName);
                }
                catch (NoSuchFieldException e)
                {
                    try
                    {
                        field = Buildable.class.getDeclaredField(baseName);
                    }
                    catch (NoSuchFieldException e2)
                    {
                        Log.e("UNIT_EDIT", "Field not found: " + baseName + " in Unit or Buildable");
                        continue;
                    }
                }

                try
                {
                    field.setAccessible(true);
                    // The four unit-list kinds share one UnitList object per field, and each view
                    // fills only its own member of it.
                    if (isUnitListReference)
                    {
                        EditText et = (EditText) child;
                        String eValue = et.getText().toString().trim();
                        Log.e("UNIT_EDIT", "isUnitListReference: " + field.getName());

                        Unit.UnitList list = (Unit.UnitList) field.get(obj);

                        if (toViews)
                        {
                            // Shows the copy source translated; a missing list or an empty copy
                            // source gives empty text.
                            if (list == null || Tools.isStrEmpty(list.copyFromUnit))
                            {
                                et.setText("");
                            }
                            else
                            {
                                et.setText(trn(list.copyFromUnit,""));
                            }
                        }
                        else
                        {
                            boolean isNull = false;
                            if (list == null)
                            {
                                list = new Unit.UnitList();
                                isNull = true;
                            }
                            // trnToKey gives null for empty text.
                            list.copyFromUnit = trnToKey(eValue);

                            field.set(obj, list);

                            // A list created only for this view is set back to null when the view
                            // left it empty, so untouched lists stay out of the JSON.
                            if (isNull && Tools.isStrEmpty(list.copyFromUnit))
                            {
                                field.set(obj, null); // if it hasnt been set, set back to null
                            }
                        }
                    }
                    else if (isUnitListCategories)
                    {
                        EditText et = (EditText) child;
                        String eValue = et.getText().toString();
                        Log.e("UNIT_EDIT", "isUnitListCategories: " + field.getName());

                        Unit.UnitList list = (Unit.UnitList) field.get(obj);

                        if (toViews)
                        {
                            // Categories are shown comma-joined and translated; a missing or empty
                            // list shows as empty text.
                            if (list == null || list.categories == null || list.categories.length <= 0)
                            {
                                et.setText("");
                            }
                            else
                            {
                                et.setText(keyListToDelimited(Arrays.asList(list.categories)));
                            }
                        }
                        else
                        {
                            boolean isNull = false;
                            if (list == null)
                            {
                                list = new Unit.UnitList();
                                isNull = true;
                            }
                            // An empty category list becomes null. The list itself goes back to
                            // null only when this view created it.
                            list.categories = delimitedToKeyList(eValue).toArray(new String[0]);
                            if (list.categories.length == 0)
                            {
                                list.categories  = null;
                            }
                            field.set(obj, list);

                            if (isNull && list.categories == null)
                            {
                                field.set(obj, null); // if it hasnt been set, set back to null
                            }
                        }
                    }
                    else if (isUnitListUnitTypes)
                    {
                        EditText et = (EditText) child;
                        String eValue = et.getText().toString();
                        Log.e("UNIT_EDIT", "isUnitListUnitTypes: " + field.getName());

                        Unit.UnitList list = (Unit.UnitList) field.get(obj);

                        if (toViews)
                        {
                            if (list == null || list.unitTypes == null || list.unitTypes.length <= 0)
                            {
                                et.setText("");
                            }
                            else
                            {
                                et.setText(keyListToDelimited(Arrays.asList(list.unitTypes)));
                            }
                        }
                        else
                        {
                            boolean isNull = false;
                            if (list == null)
                            {
                                list = new Unit.UnitList();
                                isNull = true;
                            }
                            // Same rule for unit types: empty becomes null, and a list created
                            // only for this view is removed again.
                            list.unitTypes = delimitedToKeyList(eValue).toArray(new String[0]);
                            if (list.unitTypes.length == 0)
                            {
                                list.unitTypes = null;
                            }
                            field.set(obj, list);

                            if (isNull && list.unitTypes == null)
                            {
                                field.set(obj, null); // if it hasnt been set, set back to null
                            }
                        }
                    }
                    else if (isUnitListExclusionUnitTypes)
                    {
                        EditText et = (EditText) child;
                        String eValue = et.getText().toString();
                        Log.e("UNIT_EDIT", "isUnitListExclusionUnitTypes: " + field.getName());

                        Unit.UnitList list = (Unit.UnitList) field.get(obj);

                        if (toViews)
                        {
                            if (list == null || list.excludeUnitTypes == null || list.excludeUnitTypes.length <= 0)
                            {
                                et.setText("");
                            }
                            else
                            {
                                et.setText(keyListToDelimited(Arrays.asList(list.excludeUnitTypes)));
                            }
                        }
                        else
                        {
                            boolean isNull = false;
                            if (list == null)
                            {
                                list = new Unit.UnitList();
                                isNull = true;
                            }
                            // Same rule for excluded unit types.
                            list.excludeUnitTypes = delimitedToKeyList(eValue).toArray(new String[0]);
                            if (list.excludeUnitTypes.length == 0)
                            {
                                list.excludeUnitTypes = null;
                            }
                            field.set(obj, list);

                            if (isNull && list.excludeUnitTypes == null)
                            {
                                field.set(obj, null); // if it hasnt been set, set back to null
                            }
                        }
                    }
                    else if (child instanceof MultiAutoCompleteTextView)
                    {
                        MultiAutoCompleteTextView mact = (MultiAutoCompleteTextView) child;

                        // Supported field types are String[], ArrayList and String; the display
                        // and read steps branch on them.
                        Class<?> clazz = field.getType();
                        String prefixx = "";

                        if (toViews) // display
                        {
                            List<String> itemList = new ArrayList();
                            if (clazz.equals(String[].class))
                            {
                                String[] itemArray = (String[]) field.get(obj);

                                if (itemArray != null)
                                {
                                    itemList.addAll(Arrays.asList(itemArray));
                                }
                            }
                            else if (clazz.equals(ArrayList.class))
                            {
                                itemList = (ArrayList<String>) field.get(obj);
                            }
                            else if (clazz.equals(String.class))
                            {
                                String strVal = (String) field.get(obj);
                                mact.setText(strVal);
                                return;
                            }
                            else
                            {
                                Log.e("UNIT_EDIT", "MultiAutoCompleteTextView field unsupported type: " + field.getName());
                                return;
                            }

                            // Spec actions are shown through their SPEC_ translations; the read
                            // step strips that prefix from the keys again.
                            if (Tools.cmpString(baseName,"trnSpecUnitActions"))
                            {
                                prefixx = "SPEC_";
                            }
                            String valuesString = "";
                            // Races are shown by race name instead of through translations.
                            if (Tools.cmpString(baseName,"trnRaces"))
                            {
                                valuesString = keyListToDelimited(itemList,true,"");
                            }
                            else
                            {
                                valuesString = keyListToDelimited(itemList,false,prefixx);
                            }
                            Log.e("UNIT_EDIT", "---------------->" + baseName  + " turn keylist to display comma delimited: " + valuesString);

                            mact.setText(valuesString);
                        }
                        else // read field
                        {
                            String valString = mact.getText().toString();
                            Log.e("UNIT_EDIT", "---------------->" + baseName  + " turn list to keylist: " + valString);

                            if (Tools.cmpString(baseName,"trnSpecUnitActions"))
                            {
                                prefixx = "SPEC_";
                            }
                            boolean isRaces = false;
                            if (Tools.cmpString(baseName,"trnRaces"))
                            {
                                isRaces = true;
                            }
                            // Races map names back to ids, and other values map translations back
                            // to keys, without the prefix.
                            ArrayList<String> resultList = delimitedToKeyList(valString,isRaces,prefixx);

                            // An empty list sets the field to null. A String field stores the raw
                            // text, not the keys.
                            if (resultList.size() > 0)
                            {
                                if (clazz.equals(String[].class))
                                {
                                    field.set(obj, resultList.toArray(new String[0]));
                                }
                                else if (clazz.equals(ArrayList.class))
                                {
                                    field.set(obj, resultList);
                                }
                                else if (clazz.equals(String.class))
                                {
                                    field.set(obj, valString);
                                }
                                else
                                {
                                    Log.e("UNIT_EDIT", "AutoCompleteTextView field unsupported type: " + field.getName());
                                }
                            }
                            else
                            {
                                field.set(obj, null);
                            }
                        }
                    }
                    else if (child instanceof AutoCompleteTextView)
                    {
                        AutoCompleteTextView actv = (AutoCompleteTextView) child;

                        // Single-choice autocomplete fields must be Strings. They show the
                        // translation and read back the key, with empty text giving null.
                        if (field.getType().equals(String.class))
                        {
                            if (toViews) // display
                            {
                                String trnVal = trn((String) field.get(obj),"");
                                actv.setText(trnVal);
                            }
                            else // read field
                            {
                                String valString = actv.getText().toString();
                                String keyVal = trnToKey(valString);
                                field.set(obj, keyVal);
                            }
                        }
                        else {
                            Log.e("UNIT_EDIT", "AutoCompleteTextView field not String: " + field.getName());
                        }
                    }
                    else if (child instanceof EditText)
                    {
                        EditText et = (EditText) child;
                        String eValue = et.getText().toString();

                        if (toViews) // display
                        {
                            // int and float values are shown with String.valueOf, for example 1.5f
                            // becomes "1.5".
                            if (field.getType().equals(String.class))
                            {
                                et.setText((String) field.get(obj));
                            }
                            else if (field.getType().equals(int.class))
                            {
                                et.setText(String.valueOf(field.getInt(obj)));
                            }
                            else if (field.getType().equals(float.class))
                            {
                                et.setText(String.valueOf(field.getFloat(obj)));
                            }
                            else
                            {
                                Log.e("UNIT_EDIT", "Unsupported EditText field type for: " + field.getName());
                            }
                        }
                        else // read field
                        {
                            if (field.getType().equals(String.class))
                            {
                                field.set(obj, eValue);
                            }
                            else if (field.getType().equals(int.class))
                            {
                                // A blank or non-numeric entry throws here; the catch below logs
                                // it and the field keeps its earlier value.
                                field.setInt(obj, Integer.parseInt(eValue));
                            }
                            else if (field.getType().equals(float.class))
                            {
                                field.setFloat(obj, Float.parseFloat(eValue));
                            }
                            else
                            {
                                Log.e("UNIT_EDIT", "Unsupported EditText field type for: " + field.getName());
                            }
                        }
                    }
                    else if (child instanceof Switch)
                    {
                        Switch sw = (Switch) child;

                        // Switches bind only to boolean fields.
                        if (field.getType().equals(boolean.class))
                        {
                            if (toViews) // display
                            {
                                sw.setChecked(field.getBoolean(obj));
                            }
                            else // read field
                            {
                                field.setBoolean(obj, sw.isChecked());
                            }
                        }
                        else
                        {
                            Log.e("UNIT_EDIT", "Switch field not boolean: " + field.getName());
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any failure on one view is logged, and the walk goes on with the next child.
                    Log.e("UNIT_EDIT", "Error processing field: " + field.getName(), e);
                }
            }
        }
    }

    /**
     * Joins keys as translated display names with no prefix.
     */
    public String keyListToDelimited(List<String> key)
    {
        return keyListToDelimited(key,false,"");
    }

    /**
     * Joins with ", ", the separator delimitedToKeyList splits on. isRaces shows race names,
     * otherwise translations with the given prefix.
     */
    public String keyListToDelimited(List<String> keys, boolean isRaces, String prefix)
    {
        // A null or empty list gives empty text.
        if (keys == null || keys.isEmpty())
        {
            return "";
        }

        List<String> names = new ArrayList<>();

        for (String key : keys)
        {
            if (isRaces)
            {
                // For example, race ids [r1, r2] become "Name1, Name2", and unknown ids are shown
                // as they are.
                names.add(trnRace(key));
            }
            else
            {
                names.add(trn(key,prefix));
            }
        }

        return String.join(", ", names);
    }

    /**
     * Splits display text into keys with no prefix and no race mapping.
     */
    public ArrayList<String> delimitedToKeyList(String str)
    {
        return delimitedToKeyList(str,false,"");
    }

    /**
     * Splits on commas, trims each part, skips blanks and turns each part into a key. Races map
     * names to ids. With a prefix, a key starting with it loses it, so "SPEC_X" becomes "X". Null
     * or blank input gives an empty list, not null.
     */
    public ArrayList<String> delimitedToKeyList(String str, boolean isRaces, String prefix)
    {
        ArrayList<String> keyList = new ArrayList<>();

        if (str == null || str.trim().isEmpty())
        {
            return keyList;
        }

        String[] parts = str.split(",");

        for (String part : parts)
        {
            String item = part.trim();
            if (!ZTSPacket.isStrEmpty(item))
            {
                String key = "";
                if (isRaces)
                {
                    key = trnToKeyRace(item);
                }
                else
                {
                    if (!Tools.isStrEmpty(prefix))
                    {
                        key = trnToKey(item);
                        if (key.startsWith(prefix))
                        {
                            // replaceFirst takes the prefix as a regular expression; "SPEC_" has
                            // no special characters, so it matches literally.
                            key  = key.replaceFirst(prefix,"");
                        }
                    }
                    else
                    {
                        key = trnToKey(item);
                    }
                }
                keyList.add(key);
            }
        }

        return keyList;
    }

    /**
     * Maps display text back to its key through Lang.getKeyIfOnly. Text it doesn't recognize is
     * kept as typed, and empty text gives null. For example, the translated name of key X gives
     * "X", and "foo" stays "foo".
     */
    private String trnToKey(String key)
    {
        String lt = Lang.getKeyIfOnly(key);

        if (lt!= null && !lt.isEmpty())
        {
            key = lt;
        }

        return  Tools.isStrEmpty(key) ? null : key;
    }

    /**
     * Maps a race display name to its id; an unknown name is returned unchanged.
     */
    private String trnToKeyRace(String key)
    {
        for (Races.RaceHolder rh : Races.getAllRaces())
        {
            if (Tools.cmpString(key,rh.name))
            {
                key = rh.raceIDString;
                break;
            }
        }
        return key;
    }

    /**
     * Holds a factory for a Gson that writes only the declared fields of one class and drops
     * fields with default-like values.
     */
    public static class CustomGsonBuilder
    {
        /**
         * Builds a Gson that writes only the fields declared on clazz itself. Names in
         * mandatoryFields are always written, even when null. Other fields are dropped when null,
         * when skipZeroInts is set and they are an Integer 0, when skipZeroFloats is set and they are a Float
         * or Double 0, or when skipFalseBooleans is set and they are false. Zero Long or Short values are
         * still written.
         */
        public static <T> Gson createGsonSkippingValues(final Class<T> clazz, final boolean skipZeroInts, final boolean skipZeroFloats, final boolean skipFalseBooleans, Set<String> mandatoryFields)
        {
            // Custom JsonSerializer for the given class type
            JsonSerializer<T> serializer = new JsonSerializer<T>()
            {
                @Override
                public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context)
                {
                    // A fresh object per value, filled field by field in getDeclaredFields order.
                    JsonObject jsonObject = new JsonObject();

                    // Use reflection to serialize each field based on your criteria
                    for (Field field : clazz.getDeclaredFields())
                    {
                        // setAccessible lets private fields be read through reflection.
                        field.setAccessible(true); // Make the field accessible even if it's private

                        String fldName = field.getName();
                        if (mandatoryFields.contains(fldName))
                        {
                            Object value = getFieldValue(field, src);
                            // Mandatory fields bypass the value checks below and are serialized
                            // whatever their value.
                            jsonObject.add(field.getName(), context.serialize(value));
                        }
                        else
                        {
                            Object value = getFieldValue(field, src);
                            if (value != null)
                            {
                                // Skip serialization based on field type
                                if (value instanceof Number)
                                {
                                    // For example, with skipZeroInts set, an Integer 0 is skipped.
                                    // With skipZeroFloats set, a Float 0.0 is skipped. An Integer
                                    // 0 is kept when only skipZeroFloats is set.
                                    Number numValue = (Number) value;
                                    double doubleValue = numValue.doubleValue();

                                    if (       (skipZeroInts && value instanceof Integer && doubleValue == 0.0)
                                               || ((skipZeroFloats) && (value instanceof Float || value instanceof Double) && doubleValue == 0.0))
                                    {
                                        continue; // Skip 0 values for Integer, Float, and Double
                                    }
                                }

                                // With skipFalseBooleans set, false values are left out, while
                                // true values are still written.
                                if (value instanceof Boolean && skipFalseBooleans && Boolean.FALSE.equals(value))
                                {
                                    continue; // Skip false values for Boolean
                                }

                                // Serialize the field if it passes the checks
                                jsonObject.add(field.getName(), context.serialize(value));
                            }
                        }
                    }

                    return jsonObject;
                }

                // A field that can't be read counts as null, so it is left out unless it is
                // mandatory.
                private Object getFieldValue(Field field, Object src)
                {
                    try
                    {
                        return field.get(src);
                    }
                    catch (Exception e)
                    {
                        return null;
                    }
                }
            };

            // Return the configured Gson instance
            return new GsonBuilder()
                       .setPrettyPrinting().registerTypeAdapter(clazz, serializer)
                       .create();
        }
    }

}
