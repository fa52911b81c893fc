/*
 * Lets the user create, edit or delete one socket schedule, made of a set of weekdays, a start and
 * end time, and an optional on/off date range, then sends it to the server with a PUT request.
 * onCreate reads the current user and an optional passed schedule and restores its values. The
 * time and date chooser fragments take turns in one shared frame and report back through the
 * listener callbacks, which update the labels and the date fields. SaveSchedule builds the
 * schedule from those labels and fields and sends either one socket's whole profile or a payload
 * for several sockets. On success it sets a result code and finishes; on a conflict error it shows
 * a panel whose buttons resend with APPEND or REPLACE.
 */
package ru.dalvito.smartsocket2.ui.schedule;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvito.smartsocket2.CustomApplication;
import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.Utils;
import ru.dalvito.smartsocket2.customs.CLog;
import ru.dalvito.smartsocket2.customs.CustomFragmentActivity;
import ru.dalvito.smartsocket2.data.CurrentUser;
import ru.dalvito.smartsocket2.data.DayOfWeek;
import ru.dalvito.smartsocket2.data.Schedule;
import ru.dalvito.smartsocket2.data.Socket;
import ru.dalvito.smartsocket2.listeners.OnScheduleDateListener;
import ru.dalvito.smartsocket2.listeners.OnScheduleTimeListener;
import ru.dalvito.smartsocket2.net.CustomResponseHandler;
import ru.dalvito.smartsocket2.net.DataManager;
import ru.dalvito.smartsocket2.net.NetClient;
import ru.dalvito.smartsocket2.ui.fragments.FragmentAllSettings;

/**
 * The activity is the click listener for every tappable row and the listener of both chooser
 * fragments, so all user input arrives through onClick or the callbacks further down.
 */
public class ActivitySchedule extends CustomFragmentActivity implements View.OnClickListener, OnScheduleTimeListener, OnScheduleDateListener
{
    /**
     * Becomes true once a time is picked or dragged, and starts true when an existing schedule is
     * edited. While it is false, SaveSchedule treats the time as empty and leaves the schedule's
     * stored time range as it is.
     */
    private boolean timeChange = false;
    /**
     * Whether the on/off date range is turned on. Only SwitchDiapason flips it, and SaveSchedule
     * uses it to choose between writing the date values and writing Schedule.emptyValueForDate.
     */
    private boolean dateDiapason = false;
    /**
     * True when exactly one socket is targeted. It selects the profile payload and URL, the result
     * code, the delete button, and whether stored values are restored.
     */
    private boolean updateOne;
    /**
     * Stays true when a schedule came in the intent, which is then edited at schedule.number. Set
     * to false when a new schedule is created.
     */
    private boolean updateSchedule = true;
    /**
     * The last delete request, kept so the conflict solver buttons resend the same kind of
     * request.
     */
    private boolean delete;
    /**
     * The on and off range dates, where 0 means not chosen. isDatesValid skips the comparison
     * while either is 0, and SaveSchedule refuses to save while the range is on and either is 0.
     */
    private long onDateValue = 0;
    private long offDateValue = 0;

    private CurrentUser user;

    private Schedule schedule;

    private NetClient netClient;

    /**
     * These two lists run in parallel: index i of the server day codes matches index i of the
     * localized names. setChoosenDays turns a code into its label through indexOf, so both must be
     * filled in the same Mon to Sun order.
     */
    private List<String> daysOfWeekList = new ArrayList<>();
    private List<String> daysOfWeekValues = new ArrayList<>();

    // UI
    private ScrollView scrollView;
    private FrameLayout frameLayout;
    private LinearLayout hidingForTimeLayout;
    private LinearLayout hidingForDateLayout;
    /**
     * The four highlight markers for the choosers. DisableHighlight hides all of them, and opening
     * a chooser shows exactly one.
     */
    private RelativeLayout scheduleOnChooseLayout,
            scheduleOffChooseLayout,
            timeStartChooseLayout,
            timeEndChooseLayout,
            diapasonLayout,
            switcherBGLayout,
            conflictSolverLayout;
    private ImageView switcherThumb;
    private TextView timeStartText, timeEndText, choosenDays, dateOnText, dateOffText;

    /**
     * Created once in onCreate and reused. isAdded decides whether an open chooser is retargeted
     * or the fragment is added to the frame.
     */
    private FragmentScheduleTime fragmentScheduleTime;

    private boolean startTime = false;

    private FragmentScheduleDate fragmentScheduleDate;

    // ============================================

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_new_schedule );

        // The server codes, in the same order as the localized names below.
        daysOfWeekValues.add("Mon");
        daysOfWeekValues.add("Tue");
        daysOfWeekValues.add("Wed");
        daysOfWeekValues.add("Thu");
        daysOfWeekValues.add("Fri");
        daysOfWeekValues.add("Sat");
        daysOfWeekValues.add("Sun");

        daysOfWeekList.add( getString( R.string.s_monday ) );
        daysOfWeekList.add( getString( R.string.s_tuesday ) );
        daysOfWeekList.add( getString( R.string.s_wednesday ) );
        daysOfWeekList.add( getString( R.string.s_thursday ) );
        daysOfWeekList.add( getString( R.string.s_friday ) );
        daysOfWeekList.add( getString( R.string.s_saturday ) );
        daysOfWeekList.add( getString( R.string.s_sunday ) );

        scrollView = (ScrollView) findViewById( R.id.ans_scroll_view );

        hidingForTimeLayout = (LinearLayout) findViewById( R.id.ans_hiding_layout );
        hidingForTimeLayout.setVisibility( View.GONE );

        hidingForDateLayout = (LinearLayout) findViewById( R.id.ans_date_hiding_layout );

        switcherThumb = (ImageView) findViewById( R.id.ans_diapason_switcher_thumb );
        switcherBGLayout = (RelativeLayout) findViewById( R.id.ans_diapason_switcher );
        diapasonLayout = (RelativeLayout) findViewById( R.id.ans_diapason_layout );
        diapasonLayout.setOnClickListener( this );

        timeStartChooseLayout = (RelativeLayout) findViewById( R.id.ans_time_start_choose_layout );
        timeEndChooseLayout = (RelativeLayout) findViewById( R.id.ans_time_end_choose_layout );
        scheduleOnChooseLayout = (RelativeLayout) findViewById( R.id.ans_schedule_choose_on_layout );
        scheduleOffChooseLayout = (RelativeLayout) findViewById( R.id.ans_schedule_choose_off_layout );

        // DataManager is initialised first, then its shared network client is read.
        DataManager.Init( this );
        netClient = DataManager.Get().netClient;

        user = ( (CustomApplication) getApplication() ).getCurrentUser();

        fragmentScheduleTime = new FragmentScheduleTime();
        fragmentScheduleTime.setOnScheduleTimeListener( this );

        fragmentScheduleDate = new FragmentScheduleDate();
        fragmentScheduleDate.setOnScheduleDateListener( this );

        // Computed before the schedule is read, so a multi-socket edit starts from blank fields
        // even when a schedule was passed in.
        updateOne = user.getTargetRosettsList().length == 1;

        try
        {
            // With no extras, getExtras() returns null and this line throws NullPointerException.
            // That exception is how the activity detects that a new schedule is being created.
            schedule = (Schedule) getIntent().getExtras().getSerializable( "PASSED_SCHEDULE" );
        }
        catch ( NullPointerException e )
        {
            updateSchedule = false;
            schedule = new Schedule();
        }

        // Editing counts as a time change from the start, so the existing time range is saved
        // again even if the user never touches the times.
        timeChange = updateSchedule;

        Button deleteButton =  (Button) findViewById( R.id.ans_btn_delete );
        // Deleting is offered only when editing an existing schedule on a single socket, because
        // the delete path changes one socket's list.
        if ( updateOne && updateSchedule )
        {
            deleteButton.setOnClickListener( this );
        } else
        {
            deleteButton.setVisibility( View.GONE );
        }

        // размер фруйма
        frameLayout = (FrameLayout) findViewById( R.id.ans_frame_layout );
        // The frame is three item heights plus one chooser height. For example, 60 px items and a
        // 200 px chooser give a 380 px frame.
        int height = getResources().getDimensionPixelSize( R.dimen.settings_temperature_item_height ) * 3 + getResources().getDimensionPixelSize( R.dimen.schedule_chooser_height );
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, height );
        lp.setMargins(0, 10, 0, 0);
        frameLayout.setLayoutParams(lp);
        // Stays hidden until a time or date chooser opens in it.
        frameLayout.setVisibility( View.GONE );

        timeStartText = (TextView) findViewById( R.id.ans_time_start_text );
        timeEndText = (TextView) findViewById( R.id.ans_time_end_text );
        dateOnText = (TextView) findViewById( R.id.ans_schedule_on_date_text );
        dateOffText = (TextView) findViewById( R.id.ans_schedule_off_date_text );
        choosenDays = (TextView) findViewById( R.id.ans_days_choose_text );

        // Today is the default on date; a stored on date restored below replaces it.
        setStartTime();

        // Stored values are restored only for a single socket. Null or empty times keep the
        // layout's default label text.
        if ( updateOne )
        {
            setChoosenDays();

            String timeStart = schedule.getTimeRange()[0];
            String timeEnd = schedule.getTimeRange()[1];

            if ( timeStart != null && !timeStart.equals( "" ) )
            {
                timeStartText.setText( timeStart );
            }

            if ( timeEnd != null && !timeEnd.equals( "" ) )
            {
                timeEndText.setText( timeEnd );
            }

            long dateOn = schedule.getDateRange()[0];
            long dateOff = schedule.getDateRange()[1];

            // The range is restored only when an on date is stored. SwitchDiapason flips the flag
            // from false to true here, which restyles without resetting anything, and then the
            // stored on date replaces today's default.
            if ( dateOn != Schedule.emptyValueForDate )
            {
                SwitchDiapason();

                onDateValue = dateOn;
                dateOnText.setText( getDateByUnixtime( onDateValue ) );

                // The off date is optional. When it is not stored, offDateValue stays 0 and the
                // label keeps its default text.
                if ( dateOff != Schedule.emptyValueForDate )
                {
                    offDateValue = dateOff;
                    dateOffText.setText( getDateByUnixtime( offDateValue ) );
                }
            }
        }

        DisableHighlight();

        conflictSolverLayout = (RelativeLayout) findViewById( R.id.ans_conflict_solver_layout );
        conflictSolverLayout.setOnClickListener( this );
        // Hidden until the server reports a conflict in onCustomFailure.
        conflictSolverLayout.setVisibility( View.GONE );

        findViewById( R.id.vcs_append ).setOnClickListener( this );
        findViewById( R.id.vcs_cancel ).setOnClickListener( this );
        findViewById( R.id.vcs_replace ).setOnClickListener( this );

        findViewById( R.id.ans_days_choose_layout ).setOnClickListener( this );
        findViewById( R.id.ans_close_btn ).setOnClickListener( this );
        findViewById( R.id.ans_done_btn ).setOnClickListener( this );
        findViewById( R.id.ans_time_start_layout ).setOnClickListener( this );
        findViewById( R.id.ans_time_end_layout ).setOnClickListener( this );
        findViewById( R.id.ans_schedule_on_layout ).setOnClickListener( this );
        findViewById( R.id.ans_schedule_off_layout ).setOnClickListener( this );
    }

    // ============================================

    // дополнительный диапазон (Switcher)
    private void SwitchDiapason()
    {
        // Each call flips the flag. Turning the range on only restyles and reveals rows. Turning
        // it off also resets the on date to today and the off date to 0, so a later re-enable
        // starts from those values.
        dateDiapason = !dateDiapason;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        lp.addRule( RelativeLayout.CENTER_VERTICAL );

        int color;

        int visibility;
        if ( dateDiapason ) // true
        {
            switcherBGLayout.setBackgroundResource( R.drawable.switcher_bg_orange );
            lp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
            // These are the label colours used for the enabled and disabled range.
            color = Color.parseColor( "#565D60" );
            visibility = View.VISIBLE;
        }
        else  // false
        {
            // Resetting here means values chosen while the range was on are discarded when it is
            // turned off.
            setStartTime();
            offDateValue = 0;
            dateOffText.setText( R.string.ans_dont_turn_off );
            switcherBGLayout.setBackgroundResource( R.drawable.switcher_bg_grey );
            lp.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
            color = Color.parseColor( "#8C8C8C" );
            DisableHighlight();
            visibility = View.GONE;

            // When the date chooser is open as the range turns off, its frame is hidden and the
            // date rows are shown again. The fragment is not popped, so it stays added.
            if ( fragmentScheduleDate.isAdded() )
            {
                frameLayout.setVisibility( View.GONE );
                hidingForDateLayout.setVisibility( View.VISIBLE );
            }
        }

        dateOnText.setTextColor( color );
        dateOffText.setTextColor( color );

        // Padding is in pixels. The thumb sits at the right edge when the range is on and at the
        // left when it is off.
        switcherThumb.setPadding( 5, 0, 5, 0 );
        switcherThumb.setLayoutParams( lp );

        // This row group follows the range flag: visible while the range is on and gone while it
        // is off.
        hidingForTimeLayout.setVisibility( visibility );
    }

    // ============================================

    // подсветка
    private void DisableHighlight()
    {
        // Hides all four markers, so only one highlight is ever visible after a chooser opens.
        timeStartChooseLayout.setVisibility( View.GONE );
        timeEndChooseLayout.setVisibility( View.GONE );
        scheduleOnChooseLayout.setVisibility( View.GONE );
        scheduleOffChooseLayout.setVisibility( View.GONE );
    }

    // ============================================

    // открытие выбора времени
    private void enableTimeChooser( boolean startChoose )
    {
        frameLayout.setVisibility( View.VISIBLE );

        // An attached fragment is just switched between start and end. setStartChooseNow sets the
        // first mode before the fragment is attached.
        if ( fragmentScheduleTime.isAdded() )
        {
            fragmentScheduleTime.setTimeChoose( startChoose );
        }
        else
        {
            fragmentScheduleTime.setStartChooseNow( startChoose );

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // replace puts the fragment into the shared frame, displacing a date chooser if one is
            // there. addToBackStack lets popBackStack or the back key remove it again.
            transaction.replace( R.id.ans_frame_layout, fragmentScheduleTime ).addToBackStack( "" );
            // commitAllowingStateLoss lets the transaction run even after instance state was
            // saved, but then it is not restored with that state.
            transaction.commitAllowingStateLoss();
        }

        // Hidden while the time chooser is open. onTimeDoneChoose and onBackPressed show it again
        // only if the range is on.
        hidingForTimeLayout.setVisibility( View.GONE );
    }

    // ============================================

    // открытие выбора даты
    private void enableDateChooser( boolean onChoose )
    {
        frameLayout.setVisibility( View.VISIBLE );
        // The target is the day, 1-based month and year last written by setStartTime, which is
        // today at the last reset and not a stored or chosen on or off date.
        fragmentScheduleDate.setTargetDate( day, month, year );
        if ( fragmentScheduleDate.isAdded() )
        {
            fragmentScheduleDate.setDateChoose( onChoose );
        }
        else
        {
            fragmentScheduleDate.setOnChooseNow( onChoose );

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace( R.id.ans_frame_layout, fragmentScheduleDate ).addToBackStack( "" );
            transaction.commitAllowingStateLoss();
        }

        // Only the on chooser hides the date rows; opening the off chooser leaves them visible.
        if ( onChoose )
        {
            hidingForDateLayout.setVisibility( View.GONE );
        }
    }

    // ============================================

    @Override
    public void onBackPressed()
    {
        // Back closes one layer at a time, in this order: the conflict panel, then an open time
        // chooser, then a date chooser, and only then the activity itself.
        if ( conflictSolverLayout.getVisibility() == View.VISIBLE )
        {
            conflictSolverLayout.setVisibility( View.GONE );
        }
        else
        {
            // если открыт выбор времени, то нажатие на кнопку назад должно скрывать его и открывать выбор диапазона
            if ( fragmentScheduleTime.isAdded() )
            {
                if ( dateDiapason )
                {
                    hidingForTimeLayout.setVisibility( View.VISIBLE );
                }
                frameLayout.setVisibility( View.GONE );
                diapasonLayout.setVisibility( View.VISIBLE );
                DisableHighlight();
                // The super call pops the time fragment's back stack entry after the rows are
                // restored.
                super.onBackPressed();
            }
            else if ( fragmentScheduleDate.isAdded() )
            {
                // An open date chooser cannot be dismissed while the off date is before the on
                // date. isDatesValid shows the toast and the back press is ignored.
                if ( isDatesValid() )
                {
                    frameLayout.setVisibility( View.GONE );
                    hidingForDateLayout.setVisibility( View.VISIBLE );
                    DisableHighlight();
                    super.onBackPressed();
                }
            }
            else
            {
                super.onBackPressed();
            }
        }
    }

    // ============================================

    private void setChoosenDays()
    {
        // For example, Mon and Wed give their localized names joined by a comma and a space, one
        // day gives just its name, and an empty list shows the choose prompt.
        if ( schedule.getDaysDiapason().size() > 0 )
        {
            if ( schedule.getDaysDiapason().size() == 1 )
            {
                String day = daysOfWeekList.get( daysOfWeekValues.indexOf( schedule.getDaysDiapason().get( 0 ) ) );
                choosenDays.setText( day );
            }
            else
            {
                String sdays = "";
                for ( int i = 0, size = schedule.getDaysDiapason().size(); i < size; i++ )
                {
                    String sday = daysOfWeekList.get( daysOfWeekValues.indexOf( schedule.getDaysDiapason().get( i ) ) );
                    // The separator goes only between names, so the last name has no trailing
                    // comma.
                    if ( i < size - 1 )
                    {
                        sdays += sday + ", ";
                    }
                    else
                    {
                        sdays +=  sday;
                    }
                }

                choosenDays.setText( sdays );
            }

        }
        else
        {
            choosenDays.setText( R.string.ans_choose );
        }
    }

    // ============================================

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        // Any returned intent is read whatever its request or result code. Only entries with
        // enable set are kept, by their serverName, and they replace the schedule's whole day
        // list.
        if ( data != null )
        {
            ArrayList<DayOfWeek> list = (ArrayList<DayOfWeek>) data.getExtras().getSerializable( "DAYS_OF_WEEK" );
            ArrayList<String> daysList = new ArrayList<>();
            for ( DayOfWeek d : list )
            {
                if ( d.enable )
                {
                    daysList.add( d.serverName );
                }
            }
            schedule.setDaysDiapason( daysList );

            setChoosenDays();
        }
    }

    // ============================================

    private void SaveSchedule( String conflictSovle, boolean toDelete )
    {
        delete = toDelete;

        // The result code tells the caller whether one socket's schedule or the full data changed.
        final int updateCode;
        if ( updateOne )
        {
            updateCode = FragmentAllSettings.CODE_UPDATE_SCHEDULE;
        }
        else
        {
            updateCode = FragmentAllSettings.CODE_UPDATE_FULL;
        }

        String timeStart = timeStartText.getText().toString();

        // An hour with one digit, such as 9:30, is padded to 09:30 so both times share the HH:MM
        // form the checks below compare against.
        if ( timeStart.length() == 4 )
        {
            timeStart = "0" + timeStart;
        }

        String timeEnd = timeEndText.getText().toString();

        if ( timeEnd.length() == 4 )
        {
            timeEnd = "0" + timeEnd;
        }

        // A midnight end time becomes 23:59. Because 0:00 was already padded to 00:00 above, it is
        // that second form that matches here.
        if ( timeEnd.equals( "0:00" ) || timeEnd.equals( "00:00" ) )
        {
            timeEnd = "23:59";
        }

        boolean emptyTime = false;
        // The time range is stored only when the user touched a time or an existing schedule was
        // passed in. The full-day range 00:00 to 23:59 counts as no time restriction and clears
        // the stored range.
        if ( timeChange )
        {
            if ( timeStart.equals( "00:00" ) && timeEnd.equals( "23:59" ) )
            {
                emptyTime = true;
                schedule.getTimeRange()[0] = null;
                schedule.getTimeRange()[1] = null;
            }
            else
            {
                schedule.getTimeRange()[0] = timeStart;
                schedule.getTimeRange()[1] = timeEnd;
            }
        }
        else
        {
            emptyTime = true;
        }

        // With the range off, both ends are written as the empty marker, whatever values the
        // fields still hold.
        if ( dateDiapason )
        {
            schedule.getDateRange()[0] = onDateValue;
            schedule.getDateRange()[1] = offDateValue;
        }
        else
        {
            schedule.getDateRange()[0] = Schedule.emptyValueForDate;
            schedule.getDateRange()[1] = Schedule.emptyValueForDate;
        }


        /*
        Condition 1: all empty : empty schedule message

        Condition 2:
            a) if dateDiapason = true and one of the dates = 0 : empty dates message
            c) normal case
                1) Update only this socket, if all is ok - update schedule to the list of it and exit back
                2) this socket + selected other - on a conflict the conflict solver is shown
        */

        Log.w( "Log_schedule", "emptyTime = " + emptyTime );
        Log.w( "Log_schedule", "schedule.getDaysDiapason().size() == 0  = " + (schedule.getDaysDiapason().size() == 0) );
        Log.w( "Log_schedule", "onDateValue == 0 = " + (onDateValue == 0) );
        Log.w( "Log_schedule", "offDateValue == 0 = " + (offDateValue == 0) );

        // Condition 1 checks dateDiapason, not the raw on/off values, since setStartTime always
        // sets onDateValue to today; a delete is never refused as empty.
        if ( !delete && emptyTime && schedule.getDaysDiapason().size() == 0 && !dateDiapason )  // условие 1
        {
            Toast.makeText( this, R.string.empty_schedule, Toast.LENGTH_LONG ).show();
        }
        else if ( dateDiapason && ( onDateValue == 0 || offDateValue == 0 ) )   // условие 2a
        {
            Toast.makeText( this, R.string.empty_schedule_dates, Toast.LENGTH_LONG ).show();
        }
        else if ( isDatesValid() && user.getTargetRosettsList() != null && user.getTargetRosettsList().length > 0 )  // if dates are valid and there are target sockets
        {
            // создаём копию выбранной розетки на случай если что-то пойдёт не так
            final Socket socketCopy = new Socket( user.getTargetRosettsList()[0].getInJson(), user.getTargetRosettsList()[0].index );
            socketCopy.initLastProfileDate( user.getTargetRosettsList()[0].getInJson() );
            socketCopy.CopySchedule( user.getTargetRosettsList()[0].getSchedulesList() );

            // A delete removes the entry for schedule.number, an edit replaces the entry at that
            // index, and a new schedule is appended to the end.
            if ( delete )
            {
                socketCopy.getSchedulesList().remove( schedule.number );
            }
            else if ( updateSchedule )
            {
                socketCopy.getSchedulesList().set( schedule.number, schedule );
            }
            else
            {
                socketCopy.getSchedulesList().add( schedule );
            }

            JSONObject sendingJson;

            // не редактируем расписание выбранной одной розетки ( к ней добавлена копия  )
            if ( updateOne )
            {
                // For one socket, the whole profile built from the copy is sent with the changed
                // list inside. A new schedule uses APPEND, while edits and deletes use REPLACE.
                sendingJson = socketCopy.getLastDataJsonModel();

                try
                {
                    sendingJson.put( "conflicts_climate_control", "KEEP" );

                    if ( !updateSchedule && !delete )
                    {
                        sendingJson.put( "conflicts_schedule", "APPEND" ); // сохранение нового расписания
                    }
                    else
                    {
                        sendingJson.put( "conflicts_schedule", "REPLACE" ); // изменение старого
                    }
                }
                catch ( JSONException e )
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // For several sockets, the payload carries every target id, the user's timezone,
                // an array holding only this schedule, and the conflict strategy from the caller.
                // That strategy is "" on the first attempt and APPEND or REPLACE from the conflict
                // panel.
                JSONArray jsonIds = new JSONArray();
                for ( int i = 0; i < user.getTargetRosettsList().length; i++ )
                {
                    jsonIds.put( user.getTargetRosettsList()[i].socket_id );
                }

                sendingJson = new JSONObject();
                try
                {
                    sendingJson.put( "socket_ids", jsonIds );
                    sendingJson.put( "timezone", user.timezone );

                    JSONArray scheduleArray = new JSONArray();
                    scheduleArray.put( schedule.getJsonModel() );
                    sendingJson.put( "schedule", scheduleArray );

                    sendingJson.put( "conflicts_climate_control", "KEEP" );
                    sendingJson.put( "conflicts_schedule", conflictSovle );
                }
                catch ( JSONException e )
                {
                    e.printStackTrace();
                }
            }

            if ( !delete )
            {
                // проверка расписания на пустоту
                try
                {
                    // If the payload has no schedule array, getJSONArray throws. The exception is
                    // printed and the request is still sent.
                    JSONArray scheduleArray = sendingJson.getJSONArray("schedule");

                    // "[{}]" means the only schedule serialized to an empty object, so nothing
                    // would be saved and the save is refused.
                    if ( scheduleArray.toString().equals( "[{}]" ) )
                    {
                        Toast.makeText( this, R.string.empty_schedule, Toast.LENGTH_LONG ).show();
                        return;
                    }
                }
                catch ( JSONException e )
                {
                    e.printStackTrace();
                }
            }

            CLog.e( "sendingJson", "sendingJson " + sendingJson );

            String url;

            // One socket's profile is addressed by its socket_id. Several sockets share the
            // general profile endpoint and are named in the payload.
            if ( updateOne ) // редактируем расписание выбранной одной розетки
            {
                url = netClient.BASE_URL + "/" + user.appKey + "/sockets/" + user.getTargetRosettsList()[0].socket_id + "/profile";
            }
            else
            {
                url = netClient.BASE_URL + "/" + user.appKey + "/sockets/profile";
            }

            // условие 2c - начало
            netClient.put( this, url, sendingJson.toString(), new CustomResponseHandler( this )
            {
                @Override
                public void onSuccess( int statusCode, Header[] headers, JSONObject response )
                {
                    super.onSuccess( statusCode, headers, response );
                    // Only the single-socket path copies the accepted list back into the user's
                    // socket. In the multi-socket path the caller refreshes after the full update
                    // code.
                    if ( updateOne )
                    {
                        user.getTargetRosettsList()[0].setSchedulesList( socketCopy.getSchedulesList() );
                    }
                    // setResult comes before finish so the caller receives the code.
                    setResult( updateCode );
                    finish();
                }

                @Override
                public void onCustomFailure( JSONObject json, int statusCode )
                {
                    try
                    {
                        // Only the conflict error code opens the conflict solver; any other error
                        // code, or a missing or unparsable one, shows the generic error toast.
                        int errorCode = json.getInt( "error_code" );

                        if ( errorCode == NetClient.CODE_CONFLICT )
                        {
                            conflictSolverLayout.setVisibility( View.VISIBLE );
                        }
                        else
                        {
                            Toast.makeText( ActivitySchedule.this, R.string.error_occured, Toast.LENGTH_LONG ).show();
                        }
                    }
                    catch ( Exception e )
                    {
                        Toast.makeText( ActivitySchedule.this, R.string.error_occured, Toast.LENGTH_LONG ).show();
                    }
                }
            } );
            // условие 2c - конец
        }
    }

    // ============================================

    private String getDateByUnixtime( long unixtime )
    {
        // Takes seconds since the epoch, multiplies them by 1000 for Calendar, and reads the
        // fields in the device's default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis( unixtime * 1000L );

        int dayOn = calendar.get( Calendar.DAY_OF_MONTH );
        String monthOn = String.valueOf( calendar.get( Calendar.MONTH ) + 1 );

        // The month is padded to two digits but the day is not. For example, day 5 of the third
        // month gives "5.03." followed by the year.
        if ( monthOn.length() == 1 )
        {
            monthOn = "0" + monthOn;
        }

        int yearOn = calendar.get( Calendar.YEAR );

        return dayOn + "." + monthOn + "." + yearOn;
    }

    // ============================================

    private void ScrollToBottom()
    {
        // The scroll runs 150 ms later on this thread's looper, after the visibility changes just
        // made have had time to be laid out.
        Handler handler = new Handler();
        handler.postDelayed( new Runnable()
        {
            public void run()
            {
                scrollView.fullScroll( ScrollView.FOCUS_DOWN );
            }
        }, 150 );
    }

    // ============================================

    @Override
    public void onClick( View v )
    {
        switch ( v.getId() )
        {
            case R.id.vcs_cancel:
                conflictSolverLayout.setVisibility( View.GONE );
                break;

            case R.id.vcs_append:
                // Resends with the chosen conflict strategy and keeps the earlier delete flag, so
                // a conflicting delete is retried as a delete.
                SaveSchedule( "APPEND", delete );
                break;

            case R.id.vcs_replace:
                SaveSchedule( "REPLACE", delete );
                break;

            case R.id.ans_close_btn:
                finish();
                break;

            case R.id.ans_done_btn:
                // When Utils.dateOneBiggerThanDateTwo returns true for the start and end labels, a
                // warning is shown and nothing is saved.
                if ( Utils.getInstance().dateOneBiggerThanDateTwo( timeStartText.getText().toString(), timeEndText.getText().toString() ) )
                {
                    Toast.makeText( this, R.string.time_warning, Toast.LENGTH_LONG ).show();
                }
                else
                {
                    // The first attempt sends an empty conflict strategy; a conflict then opens
                    // the solver panel.
                    SaveSchedule( "", false );
                }
                break;

            case R.id.ans_days_choose_layout:
                Intent intent = new Intent( this, ActivityChooseDays.class );
                intent.putExtra( "PASSED_SCHEDULE", schedule );
                // Request code 0. The chosen days come back in onActivityResult, which does not
                // check the request code.
                startActivityForResult( intent, 0 );
                break;

            case R.id.ans_time_start_layout:
                DisableHighlight();
                timeStartChooseLayout.setVisibility( View.VISIBLE );
                // The range row is hidden while a time chooser is open, and it comes back in
                // onTimeDoneChoose or on back.
                diapasonLayout.setVisibility( View.GONE );
                enableTimeChooser( true );
                ScrollToBottom();
                break;

            case R.id.ans_time_end_layout:
                DisableHighlight();
                timeEndChooseLayout.setVisibility( View.VISIBLE );
                diapasonLayout.setVisibility( View.GONE );
                enableTimeChooser( false );
                ScrollToBottom();
                break;

            case R.id.ans_diapason_layout:
                SwitchDiapason();
                break;

            case R.id.ans_schedule_on_layout:
                // The date rows ignore taps while the range is off.
                if ( dateDiapason )
                {
                    DisableHighlight();
                    scheduleOnChooseLayout.setVisibility( View.VISIBLE );
                    enableDateChooser( true );
                    ScrollToBottom();
                }
                break;

            case R.id.ans_schedule_off_layout:
                if ( dateDiapason )
                {
                    DisableHighlight();
                    scheduleOffChooseLayout.setVisibility( View.VISIBLE );
                    enableDateChooser( false );
                    ScrollToBottom();
                }
                break;

            case R.id.ans_btn_delete:
                SaveSchedule( "", true ); // входные параметры: чтобы потом можно было удалить расписание из Sockets при удачном обновлении
                break;
        }
    }

    // ============================================

    // Start TIME

    // стредка слева
    @Override
    public void onTimeLeftArrow() // стредка слева
    {
        // Called by the time fragment when it switches to the start time. The highlight moves to
        // the start row and the date rows are shown.
        DisableHighlight();
        timeStartChooseLayout.setVisibility( View.VISIBLE );
        hidingForDateLayout.setVisibility( View.VISIBLE );
    }

    // ============================================

    // стредка справа
    @Override
    public void onTimeRightArrow() // стредка справа
    {
        // Called by the time fragment when it switches to the end time. The highlight moves to the
        // end row.
        DisableHighlight();
        timeEndChooseLayout.setVisibility( View.VISIBLE );
        hidingForDateLayout.setVisibility( View.VISIBLE );
    }

    // ============================================

    // обновление страницы из фрагмента
    @Override
    public void onTimeDoneChoose( boolean startTime, String time )
    {
        timeChange = true;
        if ( startTime )
        {
            timeStartText.setText( time );
        }
        else
        {
            // An end time of 0:00 is shown as 23:59, as while dragging.
            timeEndText.setText( time.equals( "0:00" ) ? "23:59" : time );
        }
        // Popping removes the time fragment from the frame. The rows it hid are then restored in
        // the same way as onBackPressed does.
        getSupportFragmentManager().popBackStack();
        diapasonLayout.setVisibility( View.VISIBLE );
        if ( dateDiapason )
        {
            hidingForTimeLayout.setVisibility( View.VISIBLE );
        }
        frameLayout.setVisibility( View.GONE );
        DisableHighlight();
    }

    // ============================================

    // временное изменение текста из фрагмента
    @Override
    public void onTimeChangeValue( boolean startTime, String time )
    {
        // Dragging alone is enough for SaveSchedule to store the time range.
        timeChange = true;
        if ( startTime )
        {
            timeStartText.setText( time );
        }
        else
        {
            timeEndText.setText( time.equals( "0:00" ) ? "23:59" : time );
        }
    }

    // End TIME

    // ============================================

    // Start DATE

    int day = 0;
    int month = 0;
    int year = 0;

    /**
     * Resets the on date to today. The day, 1-based month and year stay in the fields above for
     * enableDateChooser. The label is unpadded, for example day 7 of the third month shows "7.3."
     * followed by the year. getDateUnixtime is given the 0-based month back.
     */
    private void setStartTime()
    {
        startTime = true;
        Time time = new Time();
        time.setToNow();
        day = time.monthDay;
        month = time.month + 1;
        year = time.year;

        dateOnText.setText( day + "." + month + "." + year );
        onDateValue = Utils.getInstance().getDateUnixtime( day, month - 1, year );
    }

    // ============================================

    // обновление страницы из фрагмента
    @Override
    public void onDateChangeValue( boolean onTime, String date, long milis )
    {
        // Live updates from the date fragment write both the label and the value at once, with no
        // order check.
        if ( onTime )
        {
            dateOnText.setText( date );
            onDateValue = milis;
        }
        else
        {
            dateOffText.setText( date );
            offDateValue = milis;
        }
    }

    // ============================================

    // стредка слева
    @Override
    public void onDateLeftArrow() // стредка слева
    {
        // Moves the highlight to the on row and hides the date rows, as enableDateChooser does for
        // the on date.
        DisableHighlight();
        scheduleOnChooseLayout.setVisibility( View.VISIBLE );
        hidingForDateLayout.setVisibility( View.GONE );
    }

    // ============================================

    // стредка справа
    @Override
    public void onDateRightArrow() // стредка справа
    {
        // Moves the highlight to the off row and shows the date rows again.
        DisableHighlight();
        scheduleOffChooseLayout.setVisibility( View.VISIBLE );
        hidingForDateLayout.setVisibility( View.VISIBLE );
    }

    // ============================================

    // принятие и сохранение даты
    @Override
    public void onDateDoneChoose( boolean onTime, String date, long milis )
    {
        if ( onTime )
        {
             // The value is stored before validation, so an invalid choice stays in the field even
             // though the label and chooser do not change.
             onDateValue = milis;
        }
        else
        {
             offDateValue = milis;
        }

        // When the dates are invalid, the chooser stays open and the toast comes from
        // isDatesValid.
        if ( isDatesValid() )
        {
            if ( onTime )
            {
                dateOnText.setText( date );
            }
            else
            {
                dateOffText.setText( date );
            }

            getSupportFragmentManager().popBackStack();
            hidingForDateLayout.setVisibility( View.VISIBLE );
            frameLayout.setVisibility( View.GONE );
            DisableHighlight();
        }
    }

    // ============================================

    private boolean isDatesValid()
    {
        boolean valid = true;
        // Checks only when both dates are set, and equal dates pass. For example, on 1000 and off
        // 900 give a diff of -100, so a toast is shown and false is returned. Every caller that
        // gets false therefore shows this toast as well.
        if ( onDateValue != 0 && offDateValue != 0 )
        {
             // проверка корректности выбора дат
            long diff = offDateValue - onDateValue;
            if ( diff < 0 )
            {
                Toast.makeText( this, R.string.wrong_schedule_dates, Toast.LENGTH_LONG ).show();
                valid = false;
            }
        }

        return valid;
    }

    // End DATE

    // ============================================
}
