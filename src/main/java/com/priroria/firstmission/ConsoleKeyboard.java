/*
 * An on-screen keyboard view that builds rows of buttons and reports each press to a Sink as an
 * int code. Characters send their own code, shifted when shift is on, and special actions send
 * negative codes. Letter keys are kept in a list so that toggling shift can relabel them.
 * Backspace and the two arrow keys auto-repeat while held.
 */
package com.priroria.firstmission;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

final class ConsoleKeyboard extends LinearLayout {
    interface Sink { void send(int c); }
    /**
     * repeating is the key currently held for auto-repeat, or null, and repeatCode is the code it
     * sends.
     */
    private final Sink sink;private final Runnable close;private final ArrayList<Button>letters=new ArrayList<>();private boolean shifted;private Button repeating;private int repeatCode;
    /**
     * After the initial 400 ms delay, the held key resends its code every 65 ms until release
     * clears repeating.
     */
    private final Runnable repeat=new Runnable(){@Override public void run(){if(repeating!=null){sink.send(repeatCode);postDelayed(this,65);}}};
    ConsoleKeyboard(Context c,Sink s,Runnable k){super(c);sink=s;close=k;setOrientation(VERTICAL);setBackgroundColor(0xEE10191E);setClickable(true);setFocusable(false);
        // Negative codes are editing and navigation actions; 0 closes the keyboard and 1001 toggles shift.
        row(new String[]{L.t("补全 Tab"),L.t("候选 ↑"),L.t("候选 ↓"),L.t("历史 ↑"),L.t("历史 ↓"),"←","→",L.t("关闭键盘")},new int[]{-3,-6,-7,-8,-9,-4,-5,0});
        chars("1234567890-=");chars("qwertyuiop[]");chars("asdfghjkl;'\\");
        LinearLayout z=newRow();key(z,"Aa",1001);for(char character:"zxcvbnm,./".toCharArray())letter(z,character);key(z,L.t("退格"),-1);
        row(new String[]{"_","/","\\","\"",";",L.t("空格"),"Home","End","Pg↑","Pg↓",L.t("确认 ↵")},new int[]{'_','/','\\','"',';',' ',-10,-11,-12,-13,-2});
    }
    /**
     * Each row has zero height and weight 1, so all rows share the keyboard's height equally.
     */
    private LinearLayout newRow(){LinearLayout r=new LinearLayout(getContext());r.setOrientation(HORIZONTAL);addView(r,new LayoutParams(-1,0,1f));return r;}
    private void row(String[]t,int[]c){LinearLayout r=newRow();for(int i=0;i<t.length;++i)key(r,t[i],c[i]);}
    private void chars(String s){LinearLayout r=newRow();for(char c:s.toCharArray())letter(r,c);}
    /**
     * The tag stores the unshifted character; the click handler treats a tagged key as shiftable.
     */
    private void letter(LinearLayout r,final char c){Button b=key(r,String.valueOf(c),c);b.setTag(Integer.valueOf(c));letters.add(b);}
    /**
     * Maps through parallel strings, so '1' becomes '!', ';' becomes ':' and '/' becomes '?'.
     * Codes below 32 and unlisted characters pass through unchanged.
     */
    private int shiftedCode(int c){if(!shifted||c<32)return c;if(c>='a'&&c<='z')return c-32;int i="1234567890-=[];'\\,./".indexOf(c);return i<0?c:"!@#$%^&*()_+{}:\"|<>?".charAt(i);}
    private Button key(LinearLayout row,String t,final int value){Button b=new Button(getContext());b.setText(t);b.setAllCaps(false);b.setTextSize(12);b.setTextColor(0xFFFFFFFF);b.setMinWidth(0);b.setMinimumWidth(0);b.setMinHeight(0);b.setMinimumHeight(0);b.setPadding(0,0,0,0);
        // Untagged keys, such as '_' or Home in the last row, always send their raw value, even
        // when shift is on.
        b.setFocusable(false);row.addView(b,new LayoutParams(0,-1,1f));b.setOnClickListener(v->{if(value==0)close.run();else if(value==1001){shifted=!shifted;for(Button x:letters)x.setText(String.valueOf((char)shiftedCode(((Integer)x.getTag()).intValue())));}else sink.send(b.getTag()==null?value:shiftedCode(value));});
        // The listener returns false so that the click still fires. Each new press first cancels
        // any earlier repeat.
        if(value==-1||value==-4||value==-5){b.setOnTouchListener((v,e)->{if(e.getActionMasked()==MotionEvent.ACTION_DOWN){release();repeating=b;repeatCode=value;postDelayed(repeat,400);}else if(e.getActionMasked()==MotionEvent.ACTION_UP||e.getActionMasked()==MotionEvent.ACTION_CANCEL)release();return false;});}return b;}
    void release(){removeCallbacks(repeat);repeating=null;}
    @Override protected void onDetachedFromWindow(){release();super.onDetachedFromWindow();}
}
