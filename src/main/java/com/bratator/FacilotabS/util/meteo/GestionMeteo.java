/*
 * Keeps a weather forecast for the current account. It finds a latitude and longitude either from
 * the device location providers or from a saved or geocoded place. It then downloads a forecast
 * file to a temporary path and makes it the persistent file once it parses with at least two days.
 * The coordinates and the flag saying they are usable are static, so every instance shares them,
 * including the temporary instance built during a download. Location requests run through the
 * main-looper handler, trying GPS, then network, then passive, with a 30-second timeout per
 * provider, and results reach the caller through OnUpdate. A timestamp file limits downloads to
 * one every six hours unless it is deleted.
 */
package com.bratator.FacilotabS.util.meteo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionWS;
import com.bratator.utils.PlaceGoogle.LoadPlaceGoogle;
import com.bratator.utils.PlaceGoogle.ParserXmlGooglePlace;
import com.bratator.utils.PlaceGoogle.StructPlaceGoogle;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.SystemInfos;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public class GestionMeteo
{
	/**
	 * Six hours in milliseconds (1000*60*60*6 = 21,600,000); canUpdate adds this to the saved
	 * timestamp and compares the sum against the current time.
	 */
	private static final long	TIME_BETWEEN_UPDATE			= 1000 * 60 * 60 * 6;
	/**
	 * Five minutes in milliseconds (300,000): the minimum gap between two geocoding searches of
	 * the account address, timed from the value stored in shared preferences under
	 * KEY_LAST_SEARCH_GOOGLE_LOCATION.
	 */
	public  static final long   TIME_CONTROL_MIN_SEARCH_GOOGLE = 1000 * 60 * 5;
	private static final String KEY_KONNECT_ID				= "YOUR_OPENWEATHERMAP_API_KEY";
	private static final int	NB_DAY_LOAD					= 2;
	/**
	 * The two format placeholders receive latitude then longitude; renewFileWeather formats with
	 * Locale.ROOT so the decimal separator stays a dot whatever the device locale. cnt asks for
	 * NB_DAY_LOAD days.
	 */
	private static final String URL_FILE					= "https://api.openweathermap.org/data/2.5/forecast/daily?lat=%f&lon=%f&mode=xml&lang=fr&cnt=" + NB_DAY_LOAD + "&id=524901&APPID=" + KEY_KONNECT_ID;
	private static final String FILE_LAST_CHECK 			= "weatherLog.txt";
	/**
	 * Default paths only: the constructor rewrites all four from the ManageDisk folder, and
	 * because they are static, the last constructed instance sets them for every instance.
	 */
	private static String PATH_BASE_METEO     				= "facilotab/";
	private static final String FILE_TMP        			= "weather_tmp.xml";
	private static final String FILE_PER        			= "weather.xml";
	private static String PATH_TMP            				= PATH_BASE_METEO + FILE_TMP;
	private static String PATH_PER            				= PATH_BASE_METEO + FILE_PER;
	private static String PATH_LAST_CHECK     				= PATH_BASE_METEO + FILE_LAST_CHECK;
	private static final String NAME_FILE_PLACE_LOADED_USER	= "place_user.xml";
	/**
	 * Shared by all instances and written by the location listener, the place lookups and the
	 * timeout runnable; validSetLocation tells updateInfoMeteo whether lat and lon may be used for
	 * a download.
	 */
	private static       double                     lon                              = 0d;
	private static       double                     lat                              = 0d;
	private static       boolean                    validSetLocation                 = false;
	/**
	 * Bound to the main looper, so location requests, listener removal, timeouts and OnUpdate
	 * callbacks all run on the UI thread.
	 */
	private static final Handler handler                                             = new Handler(Looper.getMainLooper());
	private              StructureInfoMeteo         infoMeteo                        = null;
	/**
	 * True from the start of the provider chain until a fix arrives or the last provider times
	 * out; while true, updateInfoMeteo does not post another updateLocation.
	 */
	private              boolean                    currentUpdateLocation            = false;
	private              OnUpdate                   onUpdate                         = null;
	/**
	 * Non-null while a download thread runs; cleared on the main thread in onPostExecute, or at
	 * once if the thread cannot start.
	 */
	private              LoadDataMeteo              loadDataMeteo                    = null;
	private              LocationManager            locationManager                  = null;
	private              LocationListener           locationListener                 = null;
	private              boolean                    locationIsActive                 = false;
	/**
	 * The pending timeout; while it is non-null, prepareRequestUpdateLocation(String) ignores new
	 * requests, so only one provider is asked at a time.
	 */
	private              RTryNextProvider           rTryNextProvider                 = null;
	private              StructAccount              account                          = null;
	private              Context                    context                          = null;

	public static final String KEY_LAST_SEARCH_GOOGLE_LOCATION = "LAST_SEARCH_GOOGLE_LOCATION";


	/**
	 * name is the forecast file to read, and null means the persistent file. Parsing errors
	 * propagate to the caller; location errors are only logged. If the file is absent, infoMeteo
	 * stays null.
	 */
	public GestionMeteo(Context _applicationContext, String name, StructAccount _account) throws Exception
	{
		GestionMeteo.PATH_BASE_METEO = ManageDisk.getPathFile(_applicationContext, null, null, ManageDisk.TFolder.tfDefault);
		GestionMeteo.PATH_TMP = GestionMeteo.PATH_BASE_METEO + FILE_TMP;
		GestionMeteo.PATH_PER = GestionMeteo.PATH_BASE_METEO + FILE_PER;
		GestionMeteo.PATH_LAST_CHECK = GestionMeteo.PATH_BASE_METEO + FILE_LAST_CHECK;

		context = _applicationContext;
		account = _account;

		if (name == null)
			name = GestionMeteo.PATH_PER;

		try
		{
			// The instance built on the temporary file inside renewFileWeather skips location
			// work, so a download does not start a second provider chain.
			if (!name.equals(GestionMeteo.PATH_TMP))
			{
				locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				locationListener = new LocationListenerMeteo();
				updateLocation();
			}
		} catch (Exception _ex)
		{
			GestionLog.logError("error GestionMeteo.GestionMeteo locationManager : " + _ex.getMessage());
		}

		File file = new File(name);

		if (file.exists())
		{
			FileInputStream streamOrigine = new FileInputStream(file);
			ParserXMLMeteo  parserXMLMeteo;
			parserXMLMeteo = new ParserXMLMeteo(streamOrigine, context);
			infoMeteo = parserXMLMeteo.getInfoMeteo();
			// With local weather off and a configured place name, the shown name is that place
			// rather than the name read from the file.
			if (!_account.getParams().getParamsPerso().isActiveWeatherLocal() && _account.getParams().getParamsPerso().getWeatherPlace() != null && _account.getParams().getParamsPerso().getWeatherPlace().length() > 0)
			{
				infoMeteo.setName(_account.getParams().getParamsPerso().getWeatherPlace());
			}
		}
	}

	/**
	 * With the timestamp file gone, the next canUpdate returns true whatever time has passed.
	 */
	public static void resetFileLastUpdate()
	{
		File fileLastUpdate = new File(GestionMeteo.PATH_LAST_CHECK);
		if (fileLastUpdate.exists())
			fileLastUpdate.delete();
	}

	/**
	 * Entry of the provider chain, which always starts with GPS.
	 */
	private void prepareRequestUpdateLocation()
	{
		currentUpdateLocation = true;
		prepareRequestUpdateLocation(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Cancels any earlier timeout, then schedules one that, after 30 seconds, moves on to the
	 * provider after _providerPrevious.
	 */
	private void startControleProvider(String _providerPrevious)
	{
		stopControleProvider();
		rTryNextProvider = new RTryNextProvider(_providerPrevious);
		handler.postDelayed(rTryNextProvider, 30 * 1000);
	}

	private void stopControleProvider()
	{
		if (rTryNextProvider != null)
			handler.removeCallbacks(rTryNextProvider);
		rTryNextProvider = null;
	}

	private void removeLocationListener()
	{
		// Posted so removal runs on the main thread, the same thread that registered the request.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					locationManager.removeUpdates(locationListener);
				} catch (Exception _ex)
				{
					GestionLog.logError("error GestionMeteo.removeLocationListener : " + _ex.getMessage());
				}
			}
		});
	}

	/**
	 * Below Android R it uses requestSingleUpdate with the listener; from R on it uses
	 * getCurrentLocation with DirectExecutor, which runs the consumer immediately on the thread
	 * that delivers it.
	 */
	private void prepareRequestUpdateLocation(String _provider)
	{
		try
		{
			if (rTryNextProvider == null)
			{
				// The timeout is armed before the request is posted, so a provider that never
				// answers still advances the chain.
				startControleProvider(_provider);

				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
							{
								locationManager.requestSingleUpdate(_provider, locationListener, null);
							} else
							{
								locationManager.getCurrentLocation(_provider, null, new DirectExecutor(), new CallbackLocation());
							}
						} catch (Exception _ex)
						{
							// fall back to the next provider: gps -> network -> passive
							if (_provider.equals(LocationManager.GPS_PROVIDER))
								prepareRequestUpdateLocation(LocationManager.NETWORK_PROVIDER);
							else if (_provider.equals(LocationManager.NETWORK_PROVIDER))
								prepareRequestUpdateLocation(LocationManager.PASSIVE_PROVIDER);
							GestionLog.logError("error GestionMeteo.prepareRequestUpdateLocation.run : " + _ex.getMessage());
						}
					}
				});
			}
		} catch (Exception _ex)
		{
			GestionLog.logError("error GestionMeteo.prepareRequestUpdateLocation : " + _ex.getMessage());
		}
	}

	/**
	 * Tries the last known fixes in the order network, GPS, passive and stops at the first
	 * non-null one; returns false and leaves the coordinates unchanged if all three are null.
	 */
	private boolean setLocationLastKnown()
	{
		boolean r = setLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
		if (!r)
		{
			r = setLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
			if (!r)
				r = setLocation(locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));
		}
		return r;
	}

	/**
	 * In local mode it starts the provider chain and at once applies any last known fix, so a
	 * download can proceed before the fresh fix arrives. In place mode it invalidates the
	 * coordinates and resolves them from place.xml, geocoding the configured place if that file is
	 * absent.
	 */
	private void updateLocation()
	{
		try
		{
			if (account.getParams().getParamsPerso().isActiveWeatherLocal())
			{
				if (locationManager != null)
				{
					prepareRequestUpdateLocation();
					setLocationLastKnown();
				}
			} else
			{
				validSetLocation = false;
				prepareInfoPlaceSelected(account, "place.xml");
			}
		} catch (Exception _ex)
		{
			GestionLog.logError("error GestionMeteo.updateLocation : " + _ex.getMessage());
		}
	}

	@Override
	public String toString()
	{
		if (infoMeteo != null)
			return infoMeteo.toString();
		else
			return "null";
	}

	private static void setLon(double _lon)
	{
		lon = _lon;
	}

	private static void setLat(double _lat)
	{
		lat = _lat;
	}

	/**
	 * A null location leaves lat, lon and validSetLocation untouched; the return value tells
	 * whether they were set.
	 */
	private static boolean setLocation(Location _location)
	{
		boolean r = false;
		if (_location != null)
		{
			setLat(_location.getLatitude());
			setLon(_location.getLongitude());
			r = true;
			validSetLocation = true;
		}
		return r;
	}

	/**
	 * Reads the place file in the account folder and takes the coordinates of the first entry
	 * whose shown name equals the configured weather place. If the file is missing, it starts a
	 * LoadPlaceGoogle search whose result arrives in OnLoadUserPlace. For place_user.xml the query
	 * is the account's postcode and city address; for any other name it is the configured weather
	 * place. Nothing starts when that text is empty.
	 */
	private void prepareInfoPlaceSelected(StructAccount _account, String _nameFilePlace)
	{
		String pathFileSource = _account.getPathFolder() + _nameFilePlace;
		
		File file = new File(pathFileSource);
		if(file.exists())
		{
			ParserXmlGooglePlace parserXmlGooglePlace = new ParserXmlGooglePlace(pathFileSource);

			List<StructPlaceGoogle> listPlaceGoogle = parserXmlGooglePlace.getPlacesXml();
			for (StructPlaceGoogle pg : listPlaceGoogle)
			{
				if (pg.getPlaceShow().equals(_account.getParams().getParamsPerso().getWeatherPlace()))
				{
					setLon(pg.getLongitude());
					setLat(pg.getLatitude());
					validSetLocation = true;
					break;
				}
			}
			// Deleting a file with no matching entry makes the next call geocode again instead of
			// rereading the stale list.
			if(!validSetLocation)
				file.delete();
		} else if(_nameFilePlace.equals(NAME_FILE_PLACE_LOADED_USER) && _account.getFormatAddressCPCity().length() > 0 || !_nameFilePlace.equals(NAME_FILE_PLACE_LOADED_USER) && _account.getParams().getParamsPerso().getWeatherPlace().length() > 0)
		{
			LoadPlaceGoogle loadPlaceGoogle = new LoadPlaceGoogle(new OnLoadUserPlace(_account), _account.getPathFolder(), _nameFilePlace, _account.getLangFacilotab());
			loadPlaceGoogle.executeOnExecutor(null, (_nameFilePlace.equals(NAME_FILE_PLACE_LOADED_USER))?_account.getFormatAddressCPCity():_account.getParams().getParamsPerso().getWeatherPlace(), SystemInfos.getIdentificationFacilotab(context));
		}
	}

	public StructureInfoMeteo getInfoMeteo()
	{
		return infoMeteo;
	}

	public void updateInfoMeteo(OnUpdate _onUpdate, StructAccount _account)
	{
		updateInfoMeteo(_onUpdate, _account, false);
	}

	/**
	 * Location is resolved again only when no account was set, the account id changed, or
	 * _placeUser is asked and the account has an address. Afterwards, a download starts if
	 * coordinates are valid and none is running. Otherwise, if no lookup is running and _placeUser
	 * is false, updateLocation is posted to the main thread.
	 */
	public void updateInfoMeteo(OnUpdate _onUpdate, StructAccount _account, boolean _placeUser)
	{
		onUpdate = _onUpdate;

		if (account == null || account.getIdAccount() != _account.getIdAccount() || _placeUser &&_account.getFormatAddressCPCity().length() > 0)
		{
			if(_account.getParams().getParamsPerso().isActiveWeatherLocal() && (!_placeUser || _account.getFormatAddressCPCity().length() <= 0))
			{
				// Switching from a place-mode account to local mode: a last known fix replaces the
				// place coordinates at once, and on an account change the timestamp is deleted so
				// the previous account's six-hour wait does not delay this one.
				if (account != null && !account.getParams().getParamsPerso().isActiveWeatherLocal() && locationManager != null)
				{
					if (!setLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)))
						setLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
					if (account.getIdAccount() != _account.getIdAccount())
						deleteInfoUpdate();
				}
			}else
			{
				// Coordinates stay invalid until the place file matches or geocoding finishes, so
				// a download starts in this call only if a matching entry was already on disk.
				validSetLocation = false;
				prepareInfoPlaceSelected(_account, (_placeUser) ? NAME_FILE_PLACE_LOADED_USER : "place.xml");
				if(account.getIdAccount() != _account.getIdAccount())
					deleteInfoUpdate();
			}
		}

		// Replaced only here, so the comparisons above still see the previous account.
		account = _account;

		if (loadDataMeteo == null && validSetLocation)
		{
			loadDataMeteo = new LoadDataMeteo();
			loadDataMeteo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else if(loadDataMeteo == null && !currentUpdateLocation && !_placeUser)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					updateLocation();
				}
			});
		}
	}

	/**
	 * True when there is no timestamp file or more than six hours have passed. For example, saved
	 * 1,000,000 gives next = 22,600,000, so a current time of 22,600,001 returns true. Any read or
	 * number-format error is logged and returns false.
	 */
	private boolean canUpdate()
	{
		boolean bResult = false;
		try
		{
			File file = new File(GestionMeteo.PATH_LAST_CHECK);
			if (!file.exists())
			{
				bResult = true;
			} else
			{
				String date = FileHelper.getDatasFile(file, context);
				long   next = Long.valueOf(date) + GestionMeteo.TIME_BETWEEN_UPDATE;
				if (GestionDate.getTimeToday() > next)
					bResult = true;

			}
		} catch (Exception _ex)
		{
			GestionLog.logError("error Gestion.canUpdate : " + _ex.getMessage());
		}
		return bResult;
	}

	/**
	 * Stored as decimal text, which canUpdate reads back with Long.valueOf.
	 */
	private void saveInfoUpdate()
	{
		try
		{
			long timeToday = GestionDate.getTimeToday();
			FileHelper.setDataFile(GestionMeteo.PATH_LAST_CHECK, String.valueOf(timeToday), context);
		} catch (Exception _ex)
		{
			GestionLog.logError("error Gestion.saveInfoUpdate : " + _ex.getMessage());
		}
	}

	private void deleteInfoUpdate()
	{
		try
		{
			File file = new File(GestionMeteo.PATH_LAST_CHECK);
			if (file.exists())
				file.delete();
		} catch (Exception _ex)
		{
			GestionLog.logError("error Gestion.deleteInfoUpdate : " + _ex.getMessage());
		}
	}

	/**
	 * onUpdate receives true only when the forecast data was replaced. onFinishUpdateLocalisation
	 * ends a location lookup with true when the listener got a fix, or with the last-known-fix
	 * result when the chain ran out.
	 */
	public interface OnUpdate
	{
		void onUpdate(boolean _update);
		void onFinishUpdateLocalisation(boolean _updateLocation);
	}

	/**
	 * Runs 30 seconds after a provider request. It clears rTryNextProvider first so the next
	 * prepareRequestUpdateLocation is accepted, removes the listener, and asks the next provider.
	 * After passive, the chain ends: it uses any last known fix; if there is none, the last search
	 * was more than five minutes ago and the account has an address, it geocodes that address into
	 * place_user.xml; otherwise it reports the result.
	 */
	private class RTryNextProvider implements Runnable
	{

		private String providerPrevious;

		public RTryNextProvider(String _providerPrevious)
		{
			providerPrevious = _providerPrevious;
		}

		@Override
		public void run()
		{
			try
			{
				rTryNextProvider = null;
				removeLocationListener();
				switch (providerPrevious)
				{
					case LocationManager.GPS_PROVIDER:
						prepareRequestUpdateLocation(LocationManager.NETWORK_PROVIDER);
						break;
					case LocationManager.NETWORK_PROVIDER:
						prepareRequestUpdateLocation(LocationManager.PASSIVE_PROVIDER);
						break;
					default:
					{
						currentUpdateLocation = false;
						boolean findLocationKnown = setLocationLastKnown();
						long timeLastControl = SharedInfosPrefs.getDataLong(KEY_LAST_SEARCH_GOOGLE_LOCATION, context, 0);
						// For example, a last search at T and now T+240,000 gives 240,000 <
						// 300,000, so no search is made and onFinishUpdateLocalisation(false) is
						// sent.
						if(!findLocationKnown && GestionDate.getTimeToday() - timeLastControl > TIME_CONTROL_MIN_SEARCH_GOOGLE && account.getFormatAddressCPCity().length() > 0)
						{
							SharedInfosPrefs.setDataLong(KEY_LAST_SEARCH_GOOGLE_LOCATION, GestionDate.getTimeToday(), context);

							LoadPlaceGoogle loadPlaceGoogle = new LoadPlaceGoogle(new OnLoadUserPlace(account), account.getPathFolder(), NAME_FILE_PLACE_LOADED_USER, account.getLangFacilotab());
							loadPlaceGoogle.executeOnExecutor(null, account.getFormatAddressCPCity(), SystemInfos.getIdentificationFacilotab(context));
						}else if(onUpdate != null) 
							onUpdate.onFinishUpdateLocalisation(findLocationKnown);
						break;
					}
				}
			} catch (Exception _ex)
			{
				GestionLog.logError("error GestionMeteo.updateLocation : " + _ex.getMessage());
			}
		}
	}

	/**
	 * Also invoked through CallbackLocation on Android R and later. It stops the timeout first so
	 * the chain does not move to another provider after a fix.
	 */
	private class LocationListenerMeteo implements LocationListener
	{
		@Override
		public void onLocationChanged(Location location)
		{
			try
			{
				stopControleProvider();
				setLocation(location);
				removeLocationListener();
				currentUpdateLocation = false;
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (onUpdate != null)
							onUpdate.onFinishUpdateLocalisation(true);
					}
				});
			} catch (Exception _ex)
			{
				GestionLog.logError("error GestionMeteo.LocationListenerMeteo.onLocationChanged : " + _ex.getMessage());
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{

		}

		@Override
		public void onProviderEnabled(String provider)
		{

		}

		@Override
		public void onProviderDisabled(String provider)
		{

		}
	}

	/**
	 * A plain Thread with AsyncTask-style method names: the executor argument is ignored and the
	 * thread starts itself. Its result goes to onPostExecute, and any exception is only logged.
	 */
	private class LoadDataMeteo extends Thread
	{
		private GestionMeteo gestionMeteo = null;
		private boolean      needWait     = false;

		public void executeOnExecutor(Executor _executor)
		{
			try
			{
				start();
			} catch (OutOfMemoryError _ex)
			{
				GestionLog.logError("LoadDataMeteo.executeOnExecutor : " + _ex.getMessage());
				loadDataMeteo = null;
			}
		}

		@Override
		public void run()
		{
			try
			{
				Boolean _result = this.doInBackground();
				this.onPostExecute(_result);
			} catch (Exception _ex)
			{
				GestionLog.logWarning("error CheckValidEmail.ATCheckValidEmail.run : " + _ex.getMessage());
			}
			this.interrupt();
		}

		/**
		 * When an update is due, it posts updateLocation to the main thread and sleeps in 50 ms
		 * steps until that call has run; a fresh fix may still arrive later. It then downloads
		 * with the current coordinates to the temporary path and parses that file through a second
		 * instance, which skips location work. It returns false when no update is due, the
		 * download fails, or parsing throws.
		 */
		private boolean renewFileWeather()
		{
			boolean bResult = false;
			boolean canUpdate = canUpdate();
			if (canUpdate)
			{
				// wait until the location has been refreshed on the main thread
				needWait = true;
				onProgressUpdate();
				while (needWait)
				{
					try
					{
						Thread.sleep(50L);
					} catch (InterruptedException e)
					{
						GestionLog.logError("error Gestion.renewFileWeather.sleep : " + e.getMessage());
					}
				}
			}

			if (canUpdate && GestionWS.downloadFile(String.format(java.util.Locale.ROOT, URL_FILE, lat, lon), GestionMeteo.PATH_TMP))
			{
				bResult = false;
				try
				{
					gestionMeteo = new GestionMeteo(context, GestionMeteo.PATH_TMP, account);
					File fileTMP = new File(GestionMeteo.PATH_TMP);
					File filePER = new File(GestionMeteo.PATH_PER);

					// Two days matches NB_DAY_LOAD. Only then does the temporary file become the
					// persistent one and the timestamp get saved, so a short or broken answer
					// keeps the old forecast and allows a retry.
					if (fileTMP.exists() && (gestionMeteo.infoMeteo.getListInfoMeteoDay().size() >= 2))
					{
						fileTMP.renameTo(filePER);
						bResult = true;
						saveInfoUpdate();
					}
				} catch (Exception _ex)
				{
					GestionLog.logError("error Gestion.renewFileWeather : " + _ex.getMessage());
					_ex.printStackTrace();
				}
			}

			return bResult;
		}

		protected Boolean doInBackground(String... _params)
		{
			return renewFileWeather();
		}

		protected void onProgressUpdate(String... _noValues)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					updateLocation();
					needWait = false;
				}
			});
		}

		/**
		 * Runs on the main thread. It clears loadDataMeteo so a later updateInfoMeteo can start
		 * another download. On success it copies the name and days into the existing infoMeteo,
		 * creating one if needed, so holders of that reference see the new data.
		 */
		protected void onPostExecute(final Boolean _result)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					loadDataMeteo = null;
					if (_result)
					{
						if (infoMeteo == null)
							infoMeteo = new StructureInfoMeteo();

						infoMeteo.setName(gestionMeteo.infoMeteo.getName());
						infoMeteo.getListInfoMeteoDay().clear();
						infoMeteo.addListInfoMeteoDay(gestionMeteo.infoMeteo.getListInfoMeteoDay());
					}

					if (onUpdate != null)
						onUpdate.onUpdate(_result);
				}
			});
		}
	}

	/**
	 * Keeps the first place of the first non-empty batch. On completion it sets the shared
	 * coordinates and stores the place's shown name as the account's weather place.
	 */
	private class OnLoadUserPlace implements LoadPlaceGoogle.OnActionLoad
	{
		private StructAccount        accountLoadPlace = null;
		private StructPlaceGoogle spgValid = null;

		public OnLoadUserPlace(StructAccount _account)
		{
			accountLoadPlace = _account;
		}

		@Override
		public void OnAddList(List<StructPlaceGoogle> _list)
		{
			if(_list.size() > 0 && spgValid == null)
				spgValid = _list.get(0);
		}

		@Override
		public void OnTerminate(boolean _updated)
		{
			if(spgValid != null)
			{
				setLon(spgValid.getLongitude());
				setLat(spgValid.getLatitude());
				validSetLocation = true;
				accountLoadPlace.getParams().getParamsPerso().setWeatherPlace(spgValid.getPlaceShow());
			}

			// Reports false even when a place was found, since it is not a device fix.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (onUpdate != null)
						onUpdate.onFinishUpdateLocalisation(false);
				}
			});
		}
	}

	/**
	 * Runs each task at once on the calling thread, with no queue or thread switch.
	 */
	private class DirectExecutor implements Executor
	{

		@Override
		public void execute(Runnable r)
		{
			r.run();
		}
	}

	/**
	 * A null result is ignored, leaving the pending timeout to move the chain to the next
	 * provider.
	 */
	private class CallbackLocation implements Consumer<Location>
	{

		@Override
		public void accept(Location location)
		{
			if (location != null)
				new LocationListenerMeteo().onLocationChanged(location);
		}
	}
}
