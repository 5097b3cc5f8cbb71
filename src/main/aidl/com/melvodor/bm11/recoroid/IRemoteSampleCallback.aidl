package com.melvodor.bm11.recoroid;

interface IRemoteSampleCallback {
	void result_add(int result);
	void start_prepare();
	void clear_prepare();
	void init_prepare();
	void endsave();
	void getcon(int value);
}
