package ru.tellevan.android.mttphone.call.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;

import ru.tellevan.android.mttphone.CountryCode;
import ru.tellevan.android.mttphone.MTTPhoneActivity;
import ru.tellevan.android.mttphone.PhonePreferenceManager;
import ru.tellevan.android.mttphone.R;
import ru.tellevan.android.mttphone.TelephoneNumber;
import ru.tellevan.android.mttphone.system.NumberType;

/**
 *
 * Класс производит проверку на необходимость показа диалогового окна с сообщением об исходящем
 * звонке на номер м-тт. Обрабатывается как интент, пришедший из broadcast receiver (IntentReceiver),
 * так и созданный изнутри приложения.
 */
public class CallInterrupterManager {

	private static final String DEFAULT_PHONE_PACKAGE = "com.android.phone";
	private static final String EXTRA_CALL_FOR_RECEIVE = "extra_call_for_receive";
	private static final String EXTRA_CALL_FROM_RECEIVER = "extra_call_from_receiver";
	private static final String EXTRA_INTENT_FROM_RECEIVER = "extra_intent_from_receiver";

	private static final String CALL_PRIVILEGED = "android.intent.action.CALL_PRIVILEGED";

	/**
	 * Проверяет, установлен ли пакет, имя которого начинается с DEFAULT_PHONE_PACKAGE
	 */
	private static boolean hasPhonePackage(PackageManager packageManager) {
		boolean hasPhonePackage = false;
		List<PackageInfo> packages = packageManager.getInstalledPackages(0);
		for (PackageInfo info : packages) {
			String packageName = info.packageName;
			if (packageName != null) {
				// Prefix match, so any package whose name starts with the phone package counts.
				if (packageName.startsWith(DEFAULT_PHONE_PACKAGE)) {
					hasPhonePackage = true;
					break;
				}
			}
		}
		return hasPhonePackage;
	}


    /**
     * В зависимости от настроечного значения исходящего номера интерпретеруются возможности
     * прерывания вызова. Если текущий номер отличается от номера в настройке или ни один параметр
     * диалоговоо окна не установлен происходит вообще проверка на прерывание
     * @param context Context используемый для получения настроечных значений
     * @param number номер исходящего звонка, который следует проверить
     * @return true, если звонок следует прервать и показать диалоговое окно
     */
    public static boolean isOutgoingCallInterrupt(Context context, String number) {

        boolean result = false;
        String prefNumber = PhonePreferenceManager.getOutgoingCallNumber(context);
        boolean prefDialog = PhonePreferenceManager.getOutgoingCallDialog(context);
        // A number passed through once with the dialog off is let through a single time. The flag
        // is then re-armed, so the next call to it is checked again. number must not be null here.
        if ( !prefDialog && number.equals(prefNumber) ) { //Номер уже обработан и ничего не меняем
            PhonePreferenceManager.setOutgoingCallDialog(context, true);
        } else {
            // A 10-digit number gets the user's own country code before the checks below.
            String newNumber = ensureFullPhone(context, number);
			String uniformPhoneNumber = TelephoneNumber.newUniform(newNumber);

            String myNumber = getUserNumber(context, NumberType.DEF);

			boolean isMTTPhone = TelephoneNumber.isSimplePhone(uniformPhoneNumber);
            // Numbers with 4 digits or fewer are never interrupted.
            boolean longEnough = TelephoneNumber.uniformNoPlus(uniformPhoneNumber).length() > 4;
			if (isMTTPhone && longEnough) {
                String c1 = TelephoneNumber.getCountryCode(uniformPhoneNumber);
                String c2 = TelephoneNumber.getCountryCode(myNumber);
                // The call is interrupted only when its country code differs from the user's own
                // number.
                if (!c1.equals(c2)) {
                    result = true;
                }
            }

            if (result) {
                if (uniformPhoneNumber == null) {
                    result = false;
                } else {
                    if (prefNumber.equals("-1")) { //при первом использовании данные ещё не записаны
                        PhonePreferenceManager.setOutgoingCallNumber(context, number);
                        PhonePreferenceManager.setOutgoingCallDialog(context, true);
                    } else if (!TelephoneNumber.newUniform(prefNumber).equals(TelephoneNumber.newUniform(uniformPhoneNumber))) {
                        PhonePreferenceManager.setOutgoingCallNumber(context, number);
                        PhonePreferenceManager.setOutgoingCallDialog(context, true);
                    } else {
                        // For the stored number, the saved dialog flag decides, and it is re-armed
                        // afterwards.
                        result = prefDialog;
                        PhonePreferenceManager.setOutgoingCallDialog(context, true);
                    }
                }
            }
        }
        return result;
    }


    /**
     * Путь, когда звонок не следует прерывать, и в конфигурационные параметры записывается номер,
     * по которому осуществляется звонок, а телефонный параметр деактивируется
     * @param context Context используемый для получения настроечных значений
     * @param number номер вызова
     */
    private static void outgoingCallWithoutInterrupt( Context context, String number ) {
        // Clearing the dialog flag together with storing the number lets isOutgoingCallInterrupt
        // pass this exact number once.
        PhonePreferenceManager.setOutgoingCallNumber(context, number);
        PhonePreferenceManager.setOutgoingCallDialog(context, false);
    }


    /**
     * Создание Intent'а для показа MTTPhoneActivity, чтобы отобразить диалоговое окно. Для
     * интента добавляется не используемый системой extra, чтобы предыдущий Intent и текущий
     * можно было сравнивать не только по action. Также для интента устанавливатся значение, для
     * указания активити, что объект сейчас ещё использоваться не будет.
     * @param context Context в основном для получения Intent
     * @param oNumber номер вызова
     * @return Intent
     */
    public static Intent getIntentActionCallToBeamWithDialog( Context context, String oNumber ) {
        Intent intent = new Intent( context, MTTPhoneActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + oNumber));

        // The extras set here make this intent distinguishable from a plain ACTION_CALL with the
        // same action and data.
        intent.putExtra( EXTRA_INTENT_FROM_RECEIVER, true );
        PhonePreferenceManager.putString(R.string.dialog_shown, "Dialog_intent", context );

        intent.putExtra(EXTRA_CALL_FOR_RECEIVE, true);
        intent.putExtra(EXTRA_CALL_FROM_RECEIVER, true);
        return intent;
    }


    /**
     * Создание Intent'a для показа MTTPhoneActivity, без отображения диалогового окна об интеграции.
     * @param context Context в основном для получения Intent
     * @param oNumber номер вызова
     * @return Intent
     */
    public static Intent getIntentActionCallToBeam( Context context, String oNumber ) {
        Intent intent = new Intent( context, MTTPhoneActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_CALL);
        intent.putExtra(EXTRA_INTENT_FROM_RECEIVER, true);
        intent.setData(Uri.parse("tel:" + oNumber));
        return intent;
    }


    /**
     * Создание Intent'a для показа системного Dialer'a. Для интента устанавливатся значение вызова,
     * которое не перехватывает ресивер
     * @param context Context в основном для получения Intent
     * @param oNumber номер вызова
     * @return Intent
     */
    public static Intent getIntentActionCallToDialer( Context context, String oNumber ) {
        // Must run before the call is placed, so the check lets this number through instead of
        // showing the dialog again.
        outgoingCallWithoutInterrupt(context, oNumber );
        Intent intent = new Intent(Intent.ACTION_CALL);
        // The package is pinned only if it is installed, so the intent still resolves on devices
        // without it.
        if ( hasPhonePackage( context.getPackageManager() ) ) {
            intent.setPackage(DEFAULT_PHONE_PACKAGE);
        }
        intent.putExtra(EXTRA_INTENT_FROM_RECEIVER, true);
        intent.setData(Uri.parse("tel:" + oNumber));
        return intent;
    }


    /**
     * Проверяет содержит ли intent extra, показывающий что следует открывать MTTphoneActivity,
     * чтобы осуществить исходящий вызов.
     * @param intent Intent для проверки
     * @return true если нужно дозвониться, если же false значит это Intent звонком и не является.
     */
    public static boolean isCallIntentForReceive( Intent intent ) {
        return intent.getBooleanExtra(EXTRA_CALL_FOR_RECEIVE, false);
    }


    /**
     * Проверяет был ли intent создан изнутри самого приложения для открытия окна Dialer'a или
     * он предствляет из себя все остальные исходящее звонки из остальных приложений.
     * @param intent Intent для проверки
     * @return true если Intent был создан изнутри приложения
     */
    public static boolean isIntentFromReceiver( Intent intent ) {
        return intent.getBooleanExtra( EXTRA_INTENT_FROM_RECEIVER, false );
    }


    /**
     * Проверяет является ли Intent вызовом (исходящим звонком со стороны пользователя)
     * @param intent Входящий Intent
     * @return true, если Intent на вызов и не являетя Intent созданный внтури приложения
     */
    public static boolean isCallIntentExist(Intent intent, boolean oCreate) {
        String action = intent.getAction();
        boolean isCallIntent = action != null && (
                action.equals(Intent.ACTION_CALL)
                        || action.equals(CallInterrupterManager.CALL_PRIVILEGED));
        // A call intent is rejected only when all three hold: it came from here, oCreate is true,
        // and the flags are not exactly NEW_TASK. Any added flag counts as not equal.
        return isCallIntent && !(isIntentFromReceiver(intent)
                && oCreate && intent.getFlags() != Intent.FLAG_ACTIVITY_NEW_TASK);
    }


	/**
	 * Проверка на короткий номер (без кода страны), добавление если надо.
	 * @param context -- носитель информации
	 * @param number -- номер для проверки
	 * @return исправленный или как есть номер.
	 */
	public static String ensureFullPhone(Context context, String number) {
		// The plus is dropped only for the length test. Numbers that are not 10 digits are
		// returned unchanged, plus included.
		String n = TelephoneNumber.ensureNoPlus(number);

		String newNumber;
		if (n.length() == 10) {
			//это простой номер (с кодом города), добавляем к нему код страны
			String ourNumber = getUserNumber( context, NumberType.DEF );
			String ourCodeCountry = CountryCode.getCountryNumberCode( ourNumber );
			// For example, "4951234567" with own country code 7 becomes "74951234567", without a
			// plus.
			newNumber = ourCodeCountry + n;
		} else {
			newNumber = number;
		}
		return newNumber;
	}


    /**
     * Получение "своего" номера.
     * в зависимости от выбора, дефолтного или sip.
     * @param context - носитель контекста
     * @return мой номер
     */
    public static String getUserNumber(Context context, NumberType type) {
        String myPhone = "";

        // Any other type returns "".
        if (NumberType.DEF == type) {
            myPhone = PhonePreferenceManager.getString(R.string.pref_phone_no_plus, "", context );
        } else if (NumberType.SIP == type) {
            myPhone = PhonePreferenceManager.getCurrentLogin( context );
        }

        return myPhone;
    }

}
