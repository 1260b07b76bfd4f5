package lkds.smarttool

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

/**
 * Экран для показа строки параметров блока лифта из таблицы.
 */
class ItemOfParametersTableOfLiftUnitActivity : AppCompatActivity() {
    var mOnSwipeTouchListener: OnSwipeTouchListener? = null // обработчик свайпа
    var liftUnitStateData: LiftUnitStateData? = null // информация об блоке лифтов

    /**
     * Конструирование экрана.
     */
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Настройка экрана по настройкам
        setContentView(R.layout.activity_item_of_parameters_table_of_lift_unit)
        // Fixed to portrait, so rotation does not recreate this screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) // портретная ориентация экрана

        // Установка темной темы
        val textView: TextView = findViewById(R.id.textView)
        if (SmartTool.Companion.sDarkMode) {
            // localNightMode on the delegate changes the theme of this activity only, not the
            // whole app.
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
            // The text is recoloured only in dark mode; the light theme keeps the colour set in
            // the layout.
            textView.setTextColor(getResources().getColor(R.color.white))
        } else { // Установка светлой темы
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
        }

        // The listener is kept in a field for the life of the screen and handles touches on the
        // table row layout.
        mOnSwipeTouchListener = OnSwipeTouchListener(this, findViewById(R.id.ll_parameters_table_of_list_util), this) // назначение обработчика касаний
    }

    /**
     * Возврат из активности с анимацией перехода.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        // Called after super so the custom exit animation replaces the default one when the
        // activity finishes.
        overridePendingTransition(R.anim.alpha_back_pressed, R.anim.animate_back_pressed) // анимация перехода из этой активности
    }
}
