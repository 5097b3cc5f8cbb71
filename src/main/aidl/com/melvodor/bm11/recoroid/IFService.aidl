package com.melvodor.bm11.recoroid;

import com.melvodor.bm11.recoroid.IRemoteSampleCallback;

interface IFService {
	void registerCallback(IRemoteSampleCallback cb);
	void unregisterCallback(IRemoteSampleCallback cb);
	void calc_add();
	void init_prepare();
	void start_prepare();
	void clear_prepare();
	void endsave();
	void IF_BT_KILL();
	void IF_GIVE_INFO();
	void IF_BT_END();
	void IF_REC_START();
	void IF_REC_STOP();
}
