/*
 * A popup listing target languages for translation, each item labelled with the language's name in
 * the device language. createPopup validates the mode, then calls initViews to find the item views
 * and bindLanguages to label them and tag each one with the mode. setClickListener gives every
 * item one shared listener and needs initViews to have run first.
 */
package org.velnerix.read.widget;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.velnerix.R;

import java.util.Locale;

import org.velnerix.App;
import org.velnerix.library.SelectionHost;
import org.velnerix.pref.DeviceUtil;

import cyrenor.android.utils.L;
import cyrenor.android.utils.StringUtils;
import cyrenor.android.utils.CyrenorUtils;

public class TranslatePopup extends SelectionHost.BasePopup {
  /**
   * Either 1 or 2 when built through createPopup; every item view carries it as its tag.
   */
  private final int mode;
  /**
   * Gets the mode tag and the click listener but no language label.
   */
  private View firstItem;
  private View zhItem;
  private View enItem;
  private View esItem;
  private View frItem;
  private View thItem;
  private View ptItem;
  private View jaItem;
  private View deItem;
  private View ruItem;
  private View trItem;
  private View arItem;
  private View itItem;

  public TranslatePopup(Activity activity, int mode) {
    super(activity, R.layout.da);
    popupWindow.setFocusable(true);

    this.mode = mode;
  }

  /**
   * Names the language of tag in translateLocale and capitalizes it in that locale; for example,
   * tag de with a French device language gives Allemand.
   */
  private String getLanguageLabel(Locale translateLocale, String tag) {
    String label = toLocale(tag).getDisplayLanguage(translateLocale);
    label = StringUtils.capitalize(label, translateLocale);
    L.debugf("HMLTranslateHelper show: %s [%s]", label, tag);
    return label;
  }

  private Locale toLocale(String tag) {
    // Before LOLLIPOP the whole string becomes the language field, which matches forLanguageTag
    // only for bare codes like the ones bound below; a tag with a region would not be split.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      return Locale.forLanguageTag(tag);
    }
    return new Locale(tag);
  }

  public static SelectionHost.BasePopup createPopup(Activity activity, int mode,
                                                    PopupWindow.OnDismissListener dl) {
    if (App.debug) {
      L.debug("PopupManager getWindowMenu translate");
    }

    // Any mode other than 1 or 2 throws before a popup is built.
    if (mode == 1 || mode == 2) {
    } else {
      throw new IllegalStateException();
    }

    TranslatePopup popup = new TranslatePopup(activity, mode);
    popup.setDismissListener(dl);

    // initViews must run before bindLanguages, which dereferences the item fields it sets.
    popup.initViews();
    popup.bindLanguages();

    return popup;
  }

  private void bindLanguageItem(View languageItem, String label) {
    languageItem.setTag(this.mode);
    TextView textView = languageItem.findViewById(R.id.za);
    textView.setText(label);
  }

  @Override
  protected void initViews() {
    // Eight 48 dp cells, in pixels; for instance, if dpToPx(48f) gives 96, width is 768.
    width = CyrenorUtils.dpToPx(48f) * 8;

    firstItem = contentView.findViewById(R.id.z7);
    zhItem = contentView.findViewById(R.id.zc);
    enItem = contentView.findViewById(R.id.z2);
    frItem = contentView.findViewById(R.id.z4);
    esItem = contentView.findViewById(R.id.z3);
    trItem = contentView.findViewById(R.id.zb);
    arItem = contentView.findViewById(R.id.z0);
    thItem = contentView.findViewById(R.id.z_);
    ptItem = contentView.findViewById(R.id.z8);
    jaItem = contentView.findViewById(R.id.z6);
    deItem = contentView.findViewById(R.id.z1);
    itItem = contentView.findViewById(R.id.z5);
    ruItem = contentView.findViewById(R.id.z9);
  }

  @Override
  public void setClickListener(View.OnClickListener listener) {
    firstItem.setOnClickListener(listener);
    zhItem.setOnClickListener(listener);
    enItem.setOnClickListener(listener);
    frItem.setOnClickListener(listener);
    esItem.setOnClickListener(listener);
    trItem.setOnClickListener(listener);
    arItem.setOnClickListener(listener);
    thItem.setOnClickListener(listener);
    ptItem.setOnClickListener(listener);
    jaItem.setOnClickListener(listener);
    deItem.setOnClickListener(listener);
    itItem.setOnClickListener(listener);
    ruItem.setOnClickListener(listener);
  }


  @Override
  public void bindLanguages() {
    // The device language is turned into a Locale once and used for all twelve labels.
    Locale translateLocale = toLocale(DeviceUtil.getLanguage());

    bindLanguageItem(zhItem, getLanguageLabel(translateLocale, "zh"));
    bindLanguageItem(enItem, getLanguageLabel(translateLocale, "en"));
    bindLanguageItem(frItem, getLanguageLabel(translateLocale, "fr"));
    bindLanguageItem(esItem, getLanguageLabel(translateLocale, "es"));
    bindLanguageItem(trItem, getLanguageLabel(translateLocale, "tr"));
    bindLanguageItem(arItem, getLanguageLabel(translateLocale, "ar"));
    bindLanguageItem(thItem, getLanguageLabel(translateLocale, "th"));
    bindLanguageItem(ptItem, getLanguageLabel(translateLocale, "pt"));
    bindLanguageItem(jaItem, getLanguageLabel(translateLocale, "ja"));
    bindLanguageItem(deItem, getLanguageLabel(translateLocale, "de"));
    bindLanguageItem(itItem, getLanguageLabel(translateLocale, "it"));
    bindLanguageItem(ruItem, getLanguageLabel(translateLocale, "ru"));

    firstItem.setTag(this.mode);
  }
}
