/*
 * Shows one product's picture enlarged in a window sized to its content. onCreate reads the
 * product code from the launching Intent, loads the product through ProdutosDAO and its figure
 * through Imagens, which falls back to other sources when the file is missing. A one-shot pre-draw
 * listener then resizes the image view from its measured size before it is first drawn.
 */
package br.com.jalnevan.cadif;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class FotoAmpliadaActivity extends Activity {

	ImageView imgProduto;
	LinearLayout.LayoutParams params;
	WindowManager.LayoutParams params2;
	int cod = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_foto_ampliada);
		
		// The Intent must carry extras. If the "cod" key is missing, getInt yields 0.
		cod = getIntent().getExtras().getInt("cod");
		
		params2 = new WindowManager.LayoutParams();
		params2.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params2.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params2);

		ProdutosDAO dao = new ProdutosDAO(this);
		ProdutosVO produto = dao.getProdutoByCod(cod);
		
		imgProduto = (ImageView)findViewById(R.id.imgFigura);
		
		Imagens imagens = new Imagens(this);
		imgProduto.setImageDrawable(imagens.lerImagem(produto.getFigura()));
		imgProduto.setContentDescription(produto.getDescricaoResumida());
		
		// muda o tamanho da imagem
		ViewTreeObserver vto = imgProduto.getViewTreeObserver(); 
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 
			@Override 
			public boolean onPreDraw() { 
				// Removed on the first call so the resize happens once, since setting new layout
				// params starts another layout and pre-draw pass. Example: a measured size of
				// 200x100 with a Utils.getDensity factor of 2 gives 200*2*1.7 = 680 wide and
				// 100*2*1.7 = 340 high.
				imgProduto.getViewTreeObserver().removeOnPreDrawListener(this); 
				int finalHeight = (int) Math.round(imgProduto.getMeasuredHeight() * Utils.getDensity(FotoAmpliadaActivity.this) * 1.7); 
				int finalWidth = (int) Math.round(imgProduto.getMeasuredWidth() * Utils.getDensity(FotoAmpliadaActivity.this) * 1.7);
				params = new LinearLayout.LayoutParams(finalWidth, finalHeight);
				imgProduto.setLayoutParams(params);
				return true; 
			} 
		});
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public void fechar_Click(View v) {
    	finish();
    }
	

}
