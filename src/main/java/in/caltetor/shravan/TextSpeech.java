/*
 * Wraps Android's TextToSpeech engine and sets it to Hindi (India). The constructor calls init,
 * which binds the engine asynchronously; once onInit reports success, it sets the language to
 * hi-IN. speak sends text under 512 characters in a single call that flushes the queue. Longer
 * text is cut into chunks at spaces, with the first chunk flushing the queue and the rest queued
 * behind it. All other methods act on the same engine, ttobj, which close shuts down.
 */
package in.caltetor.shravan;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

public class TextSpeech {
    TextToSpeech ttobj;
    Context mContext;
    String text,playText;
    LinkedList mChunks;
    ArrayList<Locale> languages;
    Activity ma;
    public TextSpeech(Activity main){
        ma=main;
        ma.getBaseContext();
        init();
    }
    public void init(){
        ttobj=new TextToSpeech(ma.getApplicationContext(),
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if(status != TextToSpeech.ERROR){
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                for(Locale locale: ttobj.getAvailableLanguages()){
                                    if (locale.getLanguage()=="hi" && locale.getCountry()=="IN"){
                                        ttobj.setLanguage(locale);
                                        System.out.println("Hindi language enable. "+locale);
                                    }
                                }
                                // From API 21 on, the language is set to hi-IN by tag whatever the
                                // loop found; older versions build the Locale directly, because
                                // forLanguageTag needs API 21.
                                ttobj.setLanguage(Locale.forLanguageTag("hi-IN"));
                                System.out.println("Hindi Language set");
                            }
                            else{
                                ttobj.setLanguage(new Locale("hi","IN"));
                            }
                        }
                    }
                });
    }
    /**
     * Expects "language-COUNTRY", for example "hi-IN". Without a hyphen, s[1] throws. Below API 21,
     * or before the engine is bound, nothing changes. If several locales match, the last one wins.
     */
    public void setLanguage(String lang) {

        String[] s = lang.split("-");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for(Locale locale: engineLanguages()){
                if (locale.getLanguage().equals(s[0]) && locale.getCountry().equals(s[1])){
                    ttobj.setLanguage(locale);
                }
            }
        }
    }
    /**
     * The engine's languages; none until the engine is bound, when it answers null. API 21 and
     * later only.
     */
    private Set<Locale> engineLanguages() {
        Set<Locale> available=ttobj.getAvailableLanguages();
        return available==null ? Collections.<Locale>emptySet() : available;
    }
    /**
     * Returns a JSON array such as [{"lang":"hi","country":"IN"},{"lang":"en","country":"US"}];
     * the counter i puts a comma after every entry but the last. Below API 21 it returns an empty
     * string.
     */
    public String getAvailableLanguages(){
        String out="";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Set<Locale> _l=engineLanguages();
            int i=0;
            out += "[";
            for (Locale l : _l) {
                out += "{\"lang\":\""+l.getLanguage()+"\",\"country\":\""+l.getCountry()+"\"}";
                if (i < _l.size() - 1) {
                    out += ",";
                }
                i++;
            }
            out += "]";
        }
        return out;
    }
    public void pause(){

    }
    /**
     * QUEUE_FLUSH drops whatever is speaking or queued, and QUEUE_ADD appends after it, so chunks
     * after the first play in order.
     */
    public void speakPlayText(boolean beginning){
        if(beginning) {
            ttobj.speak(playText, TextToSpeech.QUEUE_FLUSH, null);
        }
        else {
            ttobj.speak(playText, TextToSpeech.QUEUE_ADD, null);
        }
    }
    public void speak(String _text){
        System.out.println(getAvailableLanguages());
        int dividerLimit=512;
        // Example: a 1200-character text gives chunks = 1200/512 + 1 = 3. With spaces at 515 and
        // 1030, the pieces are 0–515 and 515–1030. Since 1030 + 512 is at least 1200, the last
        // piece is 1030–1200. Pieces after the first begin with the space. If the text runs out
        // early, the remaining iterations add empty strings.
        if(_text.length()>= dividerLimit) {
            int length = _text.length();
            ArrayList<String> out=new ArrayList<String>();
            int chunks = length / dividerLimit + (length % dividerLimit == 0 ? 0 : 1);
            // Each chunk ends at the first space at or after 512 characters past its start, or at
            // the end of the text when no space follows.
            int start=0,end=_text.indexOf(" ",dividerLimit);
            for (int i = 1; i <= chunks; i++) {
                if(end<0) end=length;
                out.add(_text.substring(start,end));
                start=end;
                if((start+dividerLimit)<length) {
                    end = _text.indexOf(" ", start + dividerLimit);
                }
                else{
                    end=length;
                }
            }
            for (int i=0;i<out.size();i++) {
                playText=out.get(i);
                if (i == 0) {
                    speakPlayText(true);
                } else {
                    speakPlayText(false);
                }
            }
        }
        else{
            ttobj.speak(_text,TextToSpeech.QUEUE_FLUSH,null);
        }
    }
    public boolean isSpeaking() {
        return ttobj.isSpeaking();
    }
    /**
     * The engine is only told to stop while it is speaking.
     */
    public void stop(){
        if(ttobj.isSpeaking()) {
            ttobj.stop();
        }
    }
    public void setSpeechRate(float _r){
        ttobj.setSpeechRate(_r);
    }
    public void setPitch(float _r){
        ttobj.setPitch(_r);
    }
    public void close(){
        ttobj.shutdown();

    }
}
