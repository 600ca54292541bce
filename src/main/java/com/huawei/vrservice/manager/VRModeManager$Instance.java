package com.huawei.vrservice.manager;
