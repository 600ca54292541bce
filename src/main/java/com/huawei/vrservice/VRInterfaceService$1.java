package com.huawei.vrservice;

/* synthetic */ class VRInterfaceService$1 {
}
