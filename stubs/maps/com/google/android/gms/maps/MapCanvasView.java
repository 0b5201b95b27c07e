/*
 * Stand-in for the Google Maps Android API (stubs/maps): Google Play services, which render the real
 * map, cannot run here. Only the members that the app calls; the map is drawn plainly by MapCanvasView.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

/**
 * The plain rendering of a GoogleMap: each marker's icon with its bottom centre on its place, and
 * above a marker whose info window is shown, a box with its title and snippet. A tap on a marker or
 * a shown info window goes to the map's listeners; a drag moves the camera, which then settles.
 */
class MapCanvasView extends View {
	final GoogleMap map = new GoogleMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float downX, downY;
	private CameraPosition downCamera;
	private boolean dragged;

	MapCanvasView(Context context) {
		super(context);
		paint.setTextSize(14 * getResources().getDisplayMetrics().density);
	}

	private Rect iconRect(Marker m) {
		Point p = map.getProjection().toScreenLocation(m.getPosition());
		Bitmap b = m.getIcon() == null ? null : m.getIcon().getBitmap();
		int w = b == null ? 16 : b.getWidth(), h = b == null ? 16 : b.getHeight();
		return new Rect(p.x - w / 2, p.y - h, p.x + w / 2, p.y);
	}

	private Rect infoRect(Marker m) {
		Rect icon = iconRect(m);
		int line = (int) (paint.getTextSize() * 1.4f);
		int w = (int) Math.max(paint.measureText(String.valueOf(m.getTitle())),
				paint.measureText(String.valueOf(m.getSnippet()))) + line;
		return new Rect(icon.centerX() - w / 2, icon.top - 2 * line - line / 2, icon.centerX() + w / 2, icon.top);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xe8, 0xf0, 0xd8));
		for (Marker m : map.markers) {
			Rect r = iconRect(m);
			if (m.getIcon() != null && m.getIcon().getBitmap() != null) {
				canvas.drawBitmap(m.getIcon().getBitmap(), null, r, null);
			} else {
				paint.setColor(Color.RED);
				canvas.drawRect(r, paint);
			}
		}
		for (Marker m : map.markers) {
			if (m.isInfoWindowShown()) {
				Rect r = infoRect(m);
				paint.setColor(Color.WHITE);
				canvas.drawRect(r, paint);
				paint.setColor(Color.BLACK);
				float line = paint.getTextSize() * 1.4f;
				canvas.drawText(String.valueOf(m.getTitle()), r.left + line / 2, r.top + line, paint);
				canvas.drawText(String.valueOf(m.getSnippet()), r.left + line / 2, r.top + 2 * line, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = e.getX();
			downY = e.getY();
			downCamera = map.camera;
			dragged = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (map.uiSettings.gestures && (dragged || Math.hypot(e.getX() - downX, e.getY() - downY) > 8)) {
				dragged = true;
				Point centre = new Point(getWidth() / 2 - (int) (e.getX() - downX), getHeight() / 2 - (int) (e.getY() - downY));
				map.camera = new CameraPosition(new Projection(downCamera, getWidth(), getHeight()).fromScreenLocation(centre), downCamera.zoom);
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragged) {
				map.moveCamera(new CameraUpdate(map.camera));
			} else {
				tap((int) e.getX(), (int) e.getY());
			}
			return true;
		}
		return super.onTouchEvent(e);
	}

	private void tap(int x, int y) {
		for (int i = map.markers.size() - 1; i >= 0; i--) {
			Marker m = map.markers.get(i);
			if (m.isInfoWindowShown() && infoRect(m).contains(x, y)) {
				if (map.infoWindowClickListener != null) {
					map.infoWindowClickListener.onInfoWindowClick(m);
				}
				return;
			}
		}
		for (int i = map.markers.size() - 1; i >= 0; i--) {
			Marker m = map.markers.get(i);
			if (iconRect(m).contains(x, y)) {
				if (map.markerClickListener == null || !map.markerClickListener.onMarkerClick(m)) {
					for (Marker other : map.markers) {
						other.hideInfoWindow();
					}
					m.showInfoWindow();
				}
				return;
			}
		}
	}
}
