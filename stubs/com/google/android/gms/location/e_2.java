package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play services' location settings request: the requests to check. */
public class e_2 {
  final List<LocationRequest> requests;

  e_2(List<LocationRequest> requests) {
    this.requests = requests;
  }

  public static final class a {
    private final List<LocationRequest> requests = new ArrayList<>();

    public void a(LocationRequest request) {
      requests.add(request);
    }

    /** Always show the resolution: the only way this stand-in shows it. */
    public void a(boolean alwaysShow) {
    }

    public e_2 a() {
      return new e_2(new ArrayList<>(requests));
    }
  }
}
