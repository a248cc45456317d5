/*
 * An Android activity that connects to a word service, photographs highlighted text, uploads the
 * photo for recognition and lets the user browse the recognised words with their source sentences.
 * Each screen is rebuilt by layout(), which bumps screenGeneration so callbacks still running for
 * an earlier screen drop their results. Network work runs on a shared thread pool through async(),
 * and results come back via runOnUiThread; failures end up in the status line through Api.explain.
 * A pending photo is tracked in SharedPreferences under "key", "pending_base", "ready" and "job"
 * so it survives process death: camera() writes the key, onActivityResult marks it ready,
 * process() uploads and polls, and clearPending() erases it. The static working flag stops a
 * second process() run and blocks camera, discard and logout while it is set.
 */
package cn.lornefen.highlightreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Request code that onActivityResult matches to recognise the camera result.
     */
    private static final int CAMERA=101;
    /**
     * Static, so the three threads are shared by every instance of this activity; list loads,
     * detail reads and upload polling can overlap.
     */
    private static final ExecutorService IO=Executors.newFixedThreadPool(3);
    /**
     * Static, so a process() run started by an earlier activity instance still blocks new runs;
     * volatile because it is cleared on a pool thread and read on the main thread.
     */
    private static volatile boolean working=false;
    private SharedPreferences prefs;
    /**
     * screenGeneration rises with each layout() call; listRequest rises with each loadWords()
     * call, so only the newest search response repaints the list.
     */
    private LinearLayout content;private TextView state;private int screenGeneration=0,listRequest=0;
    /**
     * Main-looper handler used only for delayed translation polling; clearing it in layout() and
     * onDestroy() cancels any scheduled poll.
     */
    private final Handler meaningHandler=new Handler(Looper.getMainLooper());
    /**
     * Converts dp to pixels, e.g. at density 2.5, dp(22) is 55 px.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
    /**
     * The token lives in Api, so an activity recreated within the same process goes straight to
     * home() without logging in again.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b);prefs=getSharedPreferences("reading",MODE_PRIVATE);if(Api.token.isEmpty())login();else home();}
    /**
     * Returning to the activity restarts a photo that is marked ready, as long as a token exists
     * and nothing is running; passing false means a failed job is not resubmitted.
     */
    @Override protected void onResume(){super.onResume();if(!Api.token.isEmpty()&&prefs.getBoolean("ready",false)&&!working)process(false);}
    /**
     * Cancels scheduled meaning polls and bumps the generation before replacing content and state,
     * so views captured by older callbacks are detached and their generation checks fail; the
     * insets listener pads the scroll view by the system bars.
     */
    private void layout(String title){meaningHandler.removeCallbacksAndMessages(null);screenGeneration++;ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);content=new LinearLayout(this);content.setOrientation(LinearLayout.VERTICAL);content.setPadding(dp(22),dp(24),dp(22),dp(32));content.setBackgroundColor(Color.rgb(245,246,250));scroll.addView(content);setContentView(scroll);scroll.setOnApplyWindowInsetsListener((v,i)->{v.setPadding(i.getSystemWindowInsetLeft(),i.getSystemWindowInsetTop(),i.getSystemWindowInsetRight(),i.getSystemWindowInsetBottom());return i;});TextView head=text(title,28);head.setTypeface(null,Typeface.BOLD);content.addView(head);state=text("",16);state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);content.addView(state);}
    private TextView text(String s,int size){TextView t=new TextView(this);t.setText(s);t.setTextSize(size);t.setTextColor(Color.rgb(37,48,74));t.setPadding(0,dp(8),0,dp(8));return t;}
    private Button button(String s,Runnable r){Button b=new Button(this);b.setText(s);b.setAllCaps(false);b.setTextSize(16);b.setMinHeight(dp(48));b.setOnClickListener(v->r.run());return b;}
    private EditText field(String label,String value,boolean secret){content.addView(text(label,16));EditText e=new EditText(this);e.setText(value);e.setTextSize(17);e.setSingleLine(true);e.setContentDescription(label);if(secret)e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);content.addView(e);return e;}
    /**
     * Callable from any thread; the text is dropped once the activity is finishing or destroyed.
     */
    private void status(String s){runOnUiThread(()->{if(!isFinishing()&&!isDestroyed())state.setText(s);});}
    private void fail(Exception e){status(Api.explain(e));}
    /**
     * Any exception thrown by the work, including checked ones, is caught on the pool thread and
     * shown as status text.
     */
    private void async(Work w){IO.execute(()->{try{w.run();}catch(Exception e){fail(e);}});}
    /**
     * Configures Api, then refuses if a pending photo was taken against another base; pending_base
     * falls back to Api.base, so with no pending photo the check passes. A one-row /words request
     * proves the credentials before the base is saved. On any failure the token is cleared and the
     * exception rethrown for async() to display, and the finally block re-enables the button.
     * After success, a photo that is already ready is uploaded.
     */
    private void login(){layout("荧光词笺");content.addView(text("连接词库，让纸上的标记留下原句。",18));EditText url=field("HTTPS 服务地址",prefs.getString("base","https://words.example"),false);url.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);EditText token=field("访问口令（仅存当前进程内存）","",true);Button submit=button("连接词库",()->{});submit.setOnClickListener(v->{String endpoint=url.getText().toString(),password=token.getText().toString();submit.setEnabled(false);async(()->{try{Api.configure(endpoint,password);String previous=prefs.getString("pending_base",Api.base);if(prefs.contains("key")&&!previous.equals(Api.base))throw new Exception("还有未完成照片属于另一服务，请先连接原服务完成或放弃它");Api.request("/words?limit=1","GET",null);prefs.edit().putString("base",Api.base).apply();runOnUiThread(()->{token.setText("");home();if(prefs.getBoolean("ready",false)&&!working)process(false);});}catch(Exception e){Api.token="";throw e;}finally{runOnUiThread(()->submit.setEnabled(true));}});});content.addView(submit);content.addView(text("口令由你的服务管理员配置。关闭 App 进程后需重新输入。",14));}
    /**
     * Retry and discard appear only while a pending key exists; the discard confirmation checks
     * working again at click time, since an upload may have started after the dialog was built.
     * The screen ends by loading the unfiltered list.
     */
    private void home(){layout("我的词库");content.addView(text("把读过的词，留在读过的句子里。",17));content.addView(button("拍照并自动取词",this::camera));content.addView(button("照片与任务",this::jobs));EditText search=field("搜索单词","",false);content.addView(button("搜索 / 刷新词库",()->loadWords(search.getText().toString())));if(prefs.contains("key")){content.addView(button("恢复 / 重试上次照片",()->process(true)));content.addView(button("放弃手机上的待上传照片",()->new AlertDialog.Builder(this).setMessage("只移除手机待上传文件和跟踪信息；已在服务器完成的记录仍保留。").setPositiveButton("放弃",(d,w)->{if(working){status("正在上传或识别，请稍后再操作");return;}clearPending();home();}).setNegativeButton("取消",null).show()));}content.addView(button("退出连接",()->{if(working){status("处理完成后再退出连接");return;}Api.token="";login();}));loadWords("");}
    /**
     * Captures both the generation and the request number, and applies the result only if both are
     * still current, so a slow earlier search cannot overwrite a newer one or paint onto a
     * replaced screen. The query is URL-encoded, at most 200 rows are fetched, the previous
     * "words"-tagged list is swapped out, and each row button opens detail() by word id.
     */
    private void loadWords(String q){int generation=screenGeneration,request=++listRequest;status("正在读取词库…");async(()->{try{JSONArray rows=new JSONArray(Api.request("/words?q="+URLEncoder.encode(q,StandardCharsets.UTF_8.name())+"&limit=200","GET",null));runOnUiThread(()->{if(generation!=screenGeneration||request!=listRequest||isDestroyed())return;View old=content.findViewWithTag("words");if(old!=null)content.removeView(old);LinearLayout list=new LinearLayout(this);list.setTag("words");list.setOrientation(LinearLayout.VERTICAL);content.addView(list);state.setText(rows.length()==0?"还没有匹配的词。拍一张标记过的照片开始。":"按最近录入排序；最多显示 200 条，可搜索查找更多。");for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i);String label=row.optString("normalized")+"\n"+optional(row,"common_meaning","中文释义待补充")+"\n"+row.optInt("occurrence_count")+" 次出现"+(row.optInt("pending_count")>0?" · 待确认":"");list.addView(button(label,()->detail(row.optInt("id"))));}});}catch(Exception e){runOnUiThread(()->{if(generation==screenGeneration&&request==listRequest&&!isDestroyed())state.setText(Api.explain(e));});}});}
    /**
     * Returns the fallback when the key is missing, JSON null or an empty string.
     */
    private static String optional(JSONObject o,String key,String empty){return o.isNull(key)||o.optString(key).isEmpty()?empty:o.optString(key);}
    /**
     * Fallback chain: sentence_translation, then translation_error, then a "being filled in" note
     * only when translation is enabled and this occurrence is pending, otherwise "to be added".
     */
    private String translationText(JSONObject o,boolean enabled){return "原句译文\n"+optional(o,"sentence_translation",optional(o,"translation_error",enabled&&o.optString("translation_status").equals("pending")?"正在后台补充译文，识别结果已保存。":"待补充"));}
    /**
     * True only when translation is enabled and at least one occurrence still has
     * translation_status "pending"; this decides whether polling starts or continues.
     */
    private boolean pendingTranslation(JSONObject word){if(!word.optBoolean("translation_enabled"))return false;JSONArray rows=word.optJSONArray("occurrences");for(int i=0;i<rows.length();i++)if(rows.optJSONObject(i).optString("translation_status").equals("pending"))return true;return false;}
    /**
     * Every 2 s the word is fetched again and the meaning, part of speech and each occurrence's
     * translation are rewritten in place, with occurrences matched by id. It reschedules itself
     * while anything is pending, for attempts 0 to 29, which is at most 30 polls or about a
     * minute. The generation is checked both before the request and after the response, so leaving
     * the screen stops it.
     */
    private void watchMeanings(int id,int generation,Map<Integer,TextView> translations,TextView common,TextView pos,int attempt){if(attempt>=30)return;meaningHandler.postDelayed(()->{if(generation!=screenGeneration||isDestroyed())return;async(()->{try{JSONObject updated=new JSONObject(Api.request("/words/"+id,"GET",null));runOnUiThread(()->{if(generation!=screenGeneration||isDestroyed())return;common.setText("常用中文释义\n"+optional(updated,"common_meaning","待补充"));pos.setText("词性："+optional(updated,"part_of_speech","待补充"));JSONArray rows=updated.optJSONArray("occurrences");for(int i=0;i<rows.length();i++){JSONObject o=rows.optJSONObject(i);TextView target=translations.get(o.optInt("id"));if(target!=null)target.setText(translationText(o,updated.optBoolean("translation_enabled")));}if(pendingTranslation(updated))watchMeanings(id,generation,translations,common,pos,attempt+1);});}catch(Exception e){runOnUiThread(()->{if(generation==screenGeneration&&!isDestroyed())state.setText("译文暂时无法刷新。识别结果已保存，可稍后点补充 / 重试释义。");});}});},2000);}
    /**
     * One panel is built per occurrence; the translations map, keyed by occurrence id, lets
     * watchMeanings update text without rebuilding. The retry-meanings button posts to the
     * occurrence's job and then reloads this word only if the screen is still current.
     */
    private void detail(int id){layout("单词与原句");content.addView(button("返回词库",this::home));int generation=screenGeneration;status("正在读取词条…");async(()->{JSONObject word=new JSONObject(Api.request("/words/"+id,"GET",null));runOnUiThread(()->{if(generation!=screenGeneration||isDestroyed())return;state.setText("");TextView head=text(word.optString("normalized"),34);head.setTypeface(Typeface.SERIF,Typeface.BOLD);content.addView(head);TextView common=text("常用中文释义\n"+optional(word,"common_meaning","待补充"),18);TextView pos=text("词性："+optional(word,"part_of_speech","待补充"),16);content.addView(common);content.addView(pos);Map<Integer,TextView> translations=new HashMap<>();JSONArray rows=word.optJSONArray("occurrences");for(int i=0;i<rows.length();i++){JSONObject o=rows.optJSONObject(i);LinearLayout panel=new LinearLayout(this);panel.setPadding(dp(14),dp(18),dp(14),dp(18));panel.setBackgroundColor(Color.WHITE);panel.setOrientation(LinearLayout.VERTICAL);content.addView(panel);panel.addView(text(o.optString("status").equals("pending")?"待确认":"已记录",16));panel.addView(text(o.optString("sentence"),19));panel.addView(text("此原句中的含义\n"+optional(o,"context_meaning","待补充；常用释义不等于上下文含义"),17));TextView translation=text(translationText(o,word.optBoolean("translation_enabled")),17);translations.put(o.optInt("id"),translation);panel.addView(translation);panel.addView(text("机器翻译仅供核对，不等于单词的上下文释义",14));if(!o.isNull("lemma"))panel.addView(text("词典词形："+o.optString("lemma"),14));panel.addView(text("识别原词："+o.optString("original_word")+"\n"+o.optString("created_at"),14));panel.addView(button("查看来源与高亮位置",()->source(o,panel)));panel.addView(button("修正记录",()->edit(o)));panel.addView(button("补充 / 重试释义",()->async(()->{Api.request("/jobs/"+o.optString("job_id")+"/meanings/retry","POST",new JSONObject());runOnUiThread(()->{if(generation==screenGeneration&&!isDestroyed())detail(id);});})));}if(pendingTranslation(word))watchMeanings(id,generation,translations,common,pos,0);});});}
    /**
     * Reads the image bounds first, then picks a power-of-two sample so the longest side is at
     * most 1600 px, e.g. 4000 px gives 4000 > 1600, then 2000 > 1600, then 1000, so the sample is
     * 4. A null bitmap becomes an error in the status line, and a previously shown "photo" view in
     * the panel is replaced.
     */
    private void source(JSONObject o,LinearLayout panel){int generation=screenGeneration;async(()->{byte[] data=Api.image(o.optString("job_id"));BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(data,0,data.length,bounds);int sample=1;while(Math.max(bounds.outWidth,bounds.outHeight)/sample>1600)sample*=2;bounds.inJustDecodeBounds=false;bounds.inSampleSize=sample;Bitmap bitmap=BitmapFactory.decodeByteArray(data,0,data.length,bounds);if(bitmap==null)throw new Exception("来源图片无法解码");runOnUiThread(()->{if(generation!=screenGeneration)return;View replaced=panel.findViewWithTag("photo");if(replaced!=null)panel.removeView(replaced);SourceView photo=new SourceView(this,bitmap,o.optJSONArray("polygon"),o.optInt("width"),o.optInt("height"));photo.setTag("photo");panel.addView(photo);});});}
    /**
     * The save handler is attached in the show listener so a failed save leaves the dialog open
     * with the error and the button re-enabled. The request carries the occurrence's revision, and
     * on success the detail screen opens for the returned word_id, which may differ from the word
     * being edited.
     */
    private void edit(JSONObject original){LinearLayout form=new LinearLayout(this);form.setPadding(dp(20),dp(10),dp(20),dp(10));form.setOrientation(LinearLayout.VERTICAL);form.addView(text("英文词",16));EditText word=new EditText(this);word.setSingleLine(true);word.setText(original.optString("word"));form.addView(word);form.addView(text("原句",16));EditText sentence=new EditText(this);sentence.setText(original.optString("sentence"));form.addView(sentence);TextView formError=text("",16);formError.setTextColor(Color.rgb(171,41,61));form.addView(formError);AlertDialog dialog=new AlertDialog.Builder(this).setTitle("修正记录").setView(form).setPositiveButton("保存并确认",null).setNegativeButton("取消",null).create();dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String newWord=word.getText().toString(),newSentence=sentence.getText().toString();int generation=screenGeneration;dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);formError.setText("正在保存…");async(()->{try{JSONObject body=new JSONObject().put("word",newWord).put("sentence",newSentence).put("status","confirmed").put("revision",original.optInt("revision"));JSONObject result=new JSONObject(Api.request("/occurrences/"+original.optInt("id")+"/correct","POST",body));runOnUiThread(()->{dialog.dismiss();if(generation==screenGeneration&&!isDestroyed())detail(result.optInt("word_id"));});}catch(Exception e){runOnUiThread(()->{if(dialog.isShowing()){formError.setText(Api.explain(e));dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);}});}});}));dialog.show();}

    /**
     * Refuses while a run is active or a photo is pending. A fresh UUID names the file under
     * files/pending, which is exposed through the package's ".photos" FileProvider authority. The
     * pending state is committed synchronously, with ready false and any old job removed, before
     * the camera starts, so it is on disk if the process dies meanwhile. Any failure clears the
     * pending state again.
     */
    private void camera(){if(working||prefs.contains("key")){status("请先完成、重试或放弃上次照片");return;}if(Api.token.isEmpty()){login();return;}try{Intent capture=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);if(capture.resolveActivity(getPackageManager())==null){status("没有可用的相机应用");return;}String key=UUID.randomUUID().toString();File directory=new File(getFilesDir(),"pending");if(!directory.exists()&&!directory.mkdirs())throw new Exception("无法创建拍照目录");File file=new File(directory,key+".jpg");Uri output=FileProvider.getUriForFile(this,getPackageName()+".photos",file);prefs.edit().putString("key",key).putString("pending_base",Api.base).putBoolean("ready",false).remove("job").commit();capture.putExtra(MediaStore.EXTRA_OUTPUT,output);capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);capture.setClipData(ClipData.newRawUri("photo",output));startActivityForResult(capture,CAMERA);}catch(SecurityException e){clearPending();status("相机权限被拒绝，请在系统相机设置中允许后重试");}catch(Exception e){clearPending();fail(e);}}
    /**
     * A cancelled capture or an empty or missing file clears the pending state. If the ready flag
     * cannot be committed, the key stays but is not ready. Without a token, for example after the
     * process restarted, the login screen is shown and a successful login starts the upload.
     */
    @Override protected void onActivityResult(int req,int result,Intent data){super.onActivityResult(req,result,data);if(req!=CAMERA)return;if(result!=RESULT_OK){clearPending();if(Api.token.isEmpty())login();else home();status("拍照已取消或相机权限被拒绝，没有创建识别记录");return;}File file=pendingFile();if(!file.isFile()||file.length()==0){clearPending();if(Api.token.isEmpty())login();else home();status("相机未保存有效照片，请重拍");return;}if(!prefs.edit().putBoolean("ready",true).commit()){status("照片已拍摄，但无法保存上传状态，请检查手机存储空间");return;}if(Api.token.isEmpty()){login();status("照片已保存在手机，请重新连接词库后自动上传");}else{home();process(false);}}
    private File pendingFile(){return new File(new File(getFilesDir(),"pending"),prefs.getString("key","")+".jpg");}
    /**
     * The file is deleted only while a key is stored; all four tracking entries are then removed
     * with a synchronous commit.
     */
    private void clearPending(){if(prefs.contains("key"))pendingFile().delete();prefs.edit().remove("key").remove("job").remove("ready").remove("pending_base").commit();}
    /**
     * working is set on the main thread before the task starts and cleared in finally. The job id
     * is committed right after upload, so a later resume polls the same job instead of uploading
     * again; a retry only resubmits a job whose status is "failed". Polling runs every 1.5 s and
     * gives up after about 200 polls (roughly five minutes), leaving the pending photo for a later
     * resume. On completion the full job is fetched if occurrences are missing, the summary is
     * built and the pending state is cleared before the UI updates; any other status becomes an
     * error using the server's message.
     */
    private void process(boolean retry){if(working){status("照片正在处理，请稍候");return;}if(!prefs.getBoolean("ready",false)){status("没有已完成拍摄的照片，请重新拍照");return;}working=true;status("等待上传…");async(()->{try{String id=prefs.getString("job","");JSONObject job;if(id.isEmpty()){job=Api.upload(pendingFile(),prefs.getString("key",""),p->status("上传中 "+p+"%"));id=job.getString("id");prefs.edit().putString("job",id).commit();}else job=new JSONObject(Api.request("/jobs/"+id,"GET",null));if(retry&&job.optString("status").equals("failed"))job=new JSONObject(Api.request("/jobs/"+id+"/retry","POST",new JSONObject()));for(int polls=0;job.optString("status").equals("queued")||job.optString("status").equals("processing");polls++){status(job.optString("status").equals("queued")?"已上传，等待识别…":"识别中，服务器正在保存结果…");Thread.sleep(1500);job=new JSONObject(Api.request("/jobs/"+id,"GET",null));if(polls>=200)throw new Exception("任务仍在服务器处理。稍后点恢复 / 重试查看进度。");}if(job.optString("status").equals("completed")){if(!job.has("occurrences"))job=new JSONObject(Api.request("/jobs/"+id,"GET",null));JSONArray words=job.getJSONArray("occurrences");StringBuilder done=new StringBuilder("完成，识别到 "+words.length()+" 个词：");for(int i=0;i<words.length();i++)done.append(" ").append(words.getJSONObject(i).getString("word"));if(words.length()==0)done=new StringBuilder("完成：没有检测到高亮词。可检查照片后重拍。");String summary=done.toString();clearPending();runOnUiThread(()->{if(isFinishing()||isDestroyed())return;home();new AlertDialog.Builder(this).setTitle("识别结果").setMessage(summary).setPositiveButton("查看词库",null).show();});}else throw new Exception(job.optString("error","识别失败，请重试"));}finally{working=false;}});}
    /**
     * Lists every job, shown as completed, failed or recognising, with any other status shown as
     * waiting. A failed job gets a retry button that reloads this screen after the request, and
     * the refresh button rebuilds the whole screen.
     */
    private void jobs(){layout("照片与任务");content.addView(button("返回词库",this::home));content.addView(button("刷新任务",this::jobs));int generation=screenGeneration;async(()->{JSONArray rows=new JSONArray(Api.request("/jobs","GET",null));runOnUiThread(()->{if(generation!=screenGeneration)return;for(int i=0;i<rows.length();i++){JSONObject o=rows.optJSONObject(i);String status=o.optString("status")
                .equals("completed")?"完成":o.optString("status")
                .equals("failed")?"失败":o.optString("status")
                .equals("processing")?"识别中":"等待识别";content.addView(text(status+" · "+o.optInt("word_count")+" 个词\n"+o.optString("created_at"),18));if(!o.isNull("error"))content.addView(text(o.optString("error"),16));if(o.optString("status").equals("failed"))content.addView(button("重试识别",()->async(()->{Api.request("/jobs/"+o.optString("id")+"/retry","POST",new JSONObject());runOnUiThread(this::jobs);})));}if(rows.length()==0)state.setText("还没有照片任务");});});}
    /**
     * Removes scheduled meaning polls so none fire after destruction.
     */
    @Override protected void onDestroy(){meaningHandler.removeCallbacksAndMessages(null);super.onDestroy();}
    /**
     * While connected, back always rebuilds home instead of leaving; only without a token does the
     * activity handle back normally.
     */
    @Override public void onBackPressed(){if(!Api.token.isEmpty())home();else super.onBackPressed();}
    /**
     * Like Runnable but allowed to throw checked exceptions, which async() catches.
     */
    private interface Work{void run()throws Exception;}
}
